// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.property;

/** The main org field of an entity: a reference to an org. */
public class MainOrgProp extends BasedataProp {
    private static final long serialVersionUID = 1L;

    public MainOrgProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
