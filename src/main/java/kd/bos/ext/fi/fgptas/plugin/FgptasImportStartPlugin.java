/*
 * Form plugin for the import start form. Once new data is created, it hides the template and
 * update-key controls, fixes the update key, and replaces a label's tip with a localized message.
 */
package kd.bos.ext.fi.fgptas.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FgptasImportStartPlugin extends AbstractFormPlugin  {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(Boolean.FALSE, "usecustplabel");
        //自定义模板
        getView().setVisible(Boolean.FALSE, "usecustpvector");
        //更新条件字段
        getView().setVisible(Boolean.FALSE, "keyfields");
        // Preset because the field is hidden, so the user cannot choose another key.
        getModel().setValue("keyfields", ",number,");
        updateTipContent(ResManager.loadKDString("您可以指定并下载导入模板。", "FgptasImportStartPlugin_0", "bos-ext-fi", new Object[0]));
    }

    /**
     * Sends the text as the tips content of control labelap1 through a control metadata update,
     * not as a field value.
     */
    private void updateTipContent(String content) {
        Map<String, Object> controlMap = new HashMap<>();
        Map<String, Object> contentMap = new HashMap<>();
        contentMap.put("content", content);
        controlMap.put("tips", contentMap);
        getView().updateControlMetadata("labelap1", controlMap);
    }
}
