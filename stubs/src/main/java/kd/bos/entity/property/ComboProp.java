// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

/** A drop-down field: its value is the text key of one of its items. */
public class ComboProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    private final List<ValueMapItem> comboItems;

    public ComboProp(String name, List<ValueMapItem> comboItems) {
        super(name, String.class);
        this.comboItems = comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
