/*
 * Holds the name shared by every configuration class; the no-argument constructor leaves it null
 * until setName is called.
 */
package elt.config;

/**
 * Base of configuration classes: an instance is known by its name.
 */
public class CiiConfigClass {
    private String name;

    public CiiConfigClass() { }

    public CiiConfigClass(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
