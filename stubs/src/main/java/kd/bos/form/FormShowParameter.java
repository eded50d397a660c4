// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** What a form is opened with; custom parameters travel to the opened form. */
public class FormShowParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private Map<String, Object> customParams = new HashMap<>();

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }
}
