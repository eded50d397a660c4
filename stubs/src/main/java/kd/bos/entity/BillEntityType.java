// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity;

import kd.bos.entity.property.MainOrgProp;

/** The type of a bill: a main entity with a bill number field. */
public class BillEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    private String billNo;

    public BillEntityType(String name) {
        super(name);
    }

    void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /** The name of the bill number field, or null. */
    public String getBillNo() {
        return billNo;
    }

    /** The main org field, or null. */
    public MainOrgProp getMainOrgProperty() {
        String mainOrg = getMainOrg();
        Object property = mainOrg == null ? null : getProperty(mainOrg);
        return property instanceof MainOrgProp ? (MainOrgProp) property : null;
    }
}
