// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity;

/** The type of a base data entity; its number field is the bill number field. */
public class BasedataEntityType extends BillEntityType {
    private static final long serialVersionUID = 1L;

    public BasedataEntityType(String name) {
        super(name);
    }

    /** The name of the number field, or null. */
    public String getNumberProperty() {
        return getBillNo();
    }
}
