// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form;

import java.io.Serializable;

/** How and where a form is opened. */
public class OpenStyle implements Serializable {
    private static final long serialVersionUID = 1L;
    private ShowType showType;
    private String targetKey;
    private boolean placeholder;
    private FloatingDirection floatingDirection;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setPlaceholder(boolean placeholder) {
        this.placeholder = placeholder;
    }

    public void setFloatingDirection(FloatingDirection floatingDirection) {
        this.floatingDirection = floatingDirection;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(showType));
        if (targetKey != null) {
            sb.append(" in ").append(targetKey);
        }
        if (floatingDirection != null) {
            sb.append(" ").append(floatingDirection);
        }
        if (placeholder) {
            sb.append(" placeholder");
        }
        return sb.toString();
    }
}
