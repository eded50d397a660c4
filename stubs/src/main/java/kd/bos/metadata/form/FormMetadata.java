// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.metadata.form;

/** A form's runtime metadata. */
public class FormMetadata {
    private final String isv;

    public FormMetadata(String isv) {
        this.isv = isv;
    }

    /** The vendor that made the form; null here, where no form names one. */
    public String getIsv() {
        return isv;
    }
}
