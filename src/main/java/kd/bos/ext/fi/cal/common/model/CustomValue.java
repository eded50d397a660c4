/*
 * A plain bean with a no-argument constructor and a setter for every field; the three-argument
 * constructor fills all the fields at once.
 */
package kd.bos.ext.fi.cal.common.model;

/**
 * A field's new and old value carried through a confirm box as JSON, so that the answer can
 * restore either one.
 */
public class CustomValue {
    private String propertyName;
    private String newValue;
    /**
     * All values are strings, so a non-text field value has to be turned into text before it is
     * stored and converted back after it is read.
     */
    private String oldValue;

    /**
     * JSON binding uses this constructor: it creates an empty object and then fills it through the
     * setters.
     */
    public CustomValue() {
    }

    public CustomValue(String propertyName, String newValue, String oldValue) {
        this.propertyName = propertyName;
        this.newValue = newValue;
        this.oldValue = oldValue;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }
}
