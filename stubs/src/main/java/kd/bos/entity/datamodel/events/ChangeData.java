// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.datamodel.events;

/** One changed value: its old and new values. */
public class ChangeData {
    private final Object oldValue;
    private final Object newValue;

    public ChangeData(Object oldValue, Object newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
