// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a saved filter: a field, a QFilter operator (=, !=, >, in, is null, ...), its values
 * (one, or the list for in / not in) and how it joins the rows before it ("and", the default, or "or").
 */
public class SimpleFilterRow {
    private String fieldName;
    private String compareType;
    private List<Object> value = new ArrayList<>();
    private String logic;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<Object> getValue() {
        return value;
    }

    public void setValue(List<Object> value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
