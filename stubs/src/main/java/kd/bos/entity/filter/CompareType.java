// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.filter;

/** The compare type of a filter row, by id. */
public class CompareType {
    private final String id;

    /** Host side: the compare type of that id. */
    public CompareType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
