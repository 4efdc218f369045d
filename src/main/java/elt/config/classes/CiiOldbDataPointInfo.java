/*
 * Configuration record carrying five MdString settings for one data point: its uri, metadata
 * instance and class names, server alias and data type group. The name is passed up to
 * CiiConfigClass. The values arrive either through the six-argument constructor or through the
 * setters after the no-argument constructor, and toString renders the whole object as
 * pretty-printed JSON with Jackson.
 */
package elt.config.classes;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import elt.config.CiiConfigClass;
import elt.config.classes.meta.MdString;

public class CiiOldbDataPointInfo extends CiiConfigClass {
    private MdString uri;
    private MdString metaDataInstanceName;
    private MdString metaDataClassName;

    private MdString serverAlias;
    private MdString dataTypeGroup;

    /**
     * Leaves all five fields null, so callers must fill them through the setters.
     */
    public CiiOldbDataPointInfo() { }

    public CiiOldbDataPointInfo(String name,
            MdString uri,
            MdString metaDataInstanceName,
            MdString metaDataClassName,
            MdString serverAlias,
            MdString dataTypeGroup) {
        super(name);

        this.uri = uri;
        this.metaDataInstanceName = metaDataInstanceName;
        this.metaDataClassName = metaDataClassName;

        this.serverAlias = serverAlias;
        this.dataTypeGroup = dataTypeGroup;
    }

    public MdString getUri() {
        return uri;
    }

    public void setUri(MdString uri) {
        this.uri = uri;
    }

    public MdString getMetaDataInstanceName() {
        return metaDataInstanceName;
    }

    public void setMetaDataInstanceName(MdString metaDataInstanceName) {
        this.metaDataInstanceName = metaDataInstanceName;
    }

    public MdString getMetaDataClassName() {
        return metaDataClassName;
    }

    public void setMetaDataClassName(MdString metaDataClassName) {
        this.metaDataClassName = metaDataClassName;
    }

    public MdString getServerAlias() {
        return serverAlias;
    }

    public MdString getDataTypeGroup() {
        return dataTypeGroup;
    }

    public void setServerAlias(MdString serverAlias) {
        this.serverAlias = serverAlias;
    }

    public void setDataTypeGroup(MdString dataTypeGroup) {
        this.dataTypeGroup = dataTypeGroup;
    }

    @Override
    public String toString() {
        try {
            // Jackson serialises through the public getters, and a new ObjectMapper is built on
            // every call.
            return new ObjectMapper().writer().withDefaultPrettyPrinter().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            // On a serialisation failure the stack trace is printed and an empty string is
            // returned instead of propagating the exception.
            return "";
        }
    }
}
