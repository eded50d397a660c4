// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.dataentity.serialization;

/** Options of DataEntitySerializer; here every property is written whatever they say. */
public class DataEntitySerializerOption {
    private boolean includeComplexProperty;

    public void setIncludeComplexProperty(boolean includeComplexProperty) {
        this.includeComplexProperty = includeComplexProperty;
    }
}
