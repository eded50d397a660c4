// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

/** The named text variables that go with an operation from its caller to its plug-ins. */
public class OperateOption {
    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** The variable's value, or null when it is not set. */
    public String getVariableValue(String name) {
        return variables.get(name);
    }

    /** The variable's value, or defaultValue when it is not set. */
    public String getVariableValue(String name, String defaultValue) {
        return variables.containsKey(name) ? variables.get(name) : defaultValue;
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    /** The variables themselves (changes to the map change the option). */
    public Map<String, String> getVariables() {
        return variables;
    }

    @Override
    public String toString() {
        return variables.toString();
    }
}
