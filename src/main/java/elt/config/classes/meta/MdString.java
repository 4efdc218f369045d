/*
 * Wraps one String as a configuration field; CiiOldbImp builds every entry of a data point's
 * stored info from it.
 */
package elt.config.classes.meta;

/**
 * Holds one String value of a configuration class.
 */
public class MdString {
    private String value;

    public MdString() { }

    public MdString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
