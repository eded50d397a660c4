// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/**
 * What a form is opened with: the form, how it opens, the plug-ins added to it, who is told when
 * it closes; custom parameters travel to the opened form. The page id is given when it is shown.
 */
public class FormShowParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private Map<String, Object> customParams = new HashMap<>();
    private String formId;
    private String pageId;
    private String caption;
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private final List<String> custPlugins = new ArrayList<>();
    private OperationStatus status;
    private boolean hasRight;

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

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    /** Host side: the page id the shown form gets. */
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /** Host side: whether the form opens without a permission check. */
    public boolean isHasRight() {
        return hasRight;
    }

    /** True opens the form without checking the user's permission on it. */
    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    /** Whether the form shows its title bar; nothing is drawn here. */
    public void setShowTitle(boolean showTitle) {
    }

    /** Adds a plug-in, by class name, to the opened form. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    /** Host side: the plug-ins added with addCustPlugin. */
    public List<String> getCustPlugins() {
        return custPlugins;
    }
}
