/*
 * Keeps a data point's descriptive metadata next to a current value that callers set through
 * setValue. Here setValue stores without any check; subclasses override it to enforce limits by
 * throwing CiiConfigDataLimitsException. The constructor puts its value argument into defaultValue
 * only, so getValue stays null until setValue runs. genType and ciiType are left for subclasses or
 * callers to fill: CiiOldbImp sets genType when it creates a data point, and compares it when
 * metadata is swapped.
 */
package elt.config.classes.meta;

import elt.common.AttributeType;
import elt.config.CiiConfigClass;
import elt.config.exceptions.CiiConfigDataLimitsException;

/**
 * Metadata of a data point: label, units, description, default value and value type. Subclasses
 * check values in setValue before they are kept as the current value.
 * The fields are declared in the order in which they are written to JSON and read back: the
 * value before checked, so that reading does not check it again, and genType after the default
 * value, so that a subclass can re-cast the default to the type.
 */
public class MdOldb<T> extends CiiConfigClass {
    private String label;
    protected String units;
    private String description;
    private T value;
    protected T defaultValue;
    protected boolean checked;
    protected AttributeType genType;
    /**
     * Has no accessor here, so only subclasses read or set it.
     */
    protected AttributeType ciiType;

    public MdOldb() { }

    /**
     * The given value becomes the default value.
     */
    public MdOldb(String name, String label, T value, String units, String description) {
        super(name);
        this.label = label;
        this.defaultValue = value;
        this.units = units;
        this.description = description;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public T getValue() {
        return value;
    }

    /**
     * An override that rejects a value should throw before assigning it, because
     * CiiOldbDataPointImp stores the new value whenever this call returns normally.
     */
    public void setValue(T value) throws CiiConfigDataLimitsException {
        this.value = value;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public AttributeType getGenType() {
        return genType;
    }

    public void setGenType(AttributeType genType) {
        this.genType = genType;
    }
}
