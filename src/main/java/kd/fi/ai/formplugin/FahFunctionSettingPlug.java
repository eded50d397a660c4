/*
 * Shows a guide link for whichever function is picked in a tree on this form. After new data is
 * created, the function-number-to-URL map is loaded once and stored in the page cache as JSON.
 * Clicking a tree node whose id starts with the function prefix looks up that URL. If one is
 * found, the guide label gets text and the URL is cached; if not, the label is cleared and the URL
 * removed. Clicking the guide label opens the cached URL, so it only works after a node with a URL
 * has been selected.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.ai.v2.fah.dao.FahFuncConfigDao;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 核算功能设置
 */
public class FahFunctionSettingPlug extends AbstractFormPlugin implements TreeNodeClickListener {
    
    /** 功能列表TV控件名称 */
    private static final String Key_TreeViewFuncs = "tvfunctions";
    
    /** 功能指引键名 */
    private static final String Key_Func_Guide = "func_guide";
    
    /** 功能节点ID前缀 */
    private static final String Pre_FuncNode = "func.";
    
    /** 功能编号-URL映射项的缓存名称 */
    private final static String CacheKey_FuncMap = "funcmap"; 
    
    /** 功能URL项的缓存名称 */
    private final static String CacheKey_FuncUrl = "funcurl";

    @Override
    public void initialize() {
        super.initialize();
        // 注册指引按钮的事件处理
        this.addClickListeners(Key_Func_Guide);
        // 注册TV控件的事件处理
        final TreeView tv = (TreeView)this.getView().getControl(Key_TreeViewFuncs);
        // Registering this plugin as the tree's listener is what routes node clicks to
        // treeNodeClick.
        tv.addTreeNodeClickListener(this);
    }
    
    @Override
    public void afterCreateNewData(final EventObject e) {
        final Map<String, String> funcMap = FahFuncConfigDao.queryFuncMap();
        // The map is stored as a JSON string because the page cache holds strings;
        // getFuncUrlByNumber parses it back on each node click.
        this.getPageCache().put(CacheKey_FuncMap, SerializationUtils.toJsonString(funcMap));
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Label label = (Label)getView().getControl(Key_Func_Guide);
        // The label starts empty, so no guide link shows until a node with a URL is selected.
        label.setText("");
    }
    
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Control source = (Control)evt.getSource();
        if (StringUtils.equalsIgnoreCase(Key_Func_Guide, source.getKey())) {
            // The URL comes from the most recent node click, and nothing opens when none is
            // cached.
            final String funcUrl = this.getPageCache().get(CacheKey_FuncUrl);
            if (StringUtils.isNotBlank(funcUrl)) {
                this.getView().openUrl(funcUrl);
            }
        }
    }

    @Override
    public void treeNodeClick(final TreeNodeEvent evt) {
        final String nodeId = String.valueOf(evt.getNodeId());
        // Nodes without the prefix, such as grouping nodes, are ignored and leave the label and
        // cached URL as they were.
        if (!nodeId.startsWith(Pre_FuncNode)) {
            return;
        }
        // For example, node id "func.ABC" yields function number "ABC".
        final String funcNumber = nodeId.substring(Pre_FuncNode.length());
        final String funcUrl = this.getFuncUrlByNumber(funcNumber);
        if (StringUtils.isNotBlank(funcUrl)) {
            Label label = (Label)this.getView().getControl(Key_Func_Guide);
            label.setText(ResManager.loadKDString("查看指引", "FahFunctionSettingPlug_0", "fi-ai-formplugin"));
            this.getPageCache().put(CacheKey_FuncUrl, funcUrl);
        } else {
            Label label = (Label)this.getView().getControl(Key_Func_Guide);
            label.setText("");
            // Removing the URL stops a later guide click from opening the previously selected
            // function's guide.
            this.getPageCache().remove(CacheKey_FuncUrl);
        }
    }
    
    /**
     * 根据功能编号获取URL
     */
    private String getFuncUrlByNumber(final String funcNumber) {
        String funcUrl = null;
        final String funcMapCache = this.getPageCache().get(CacheKey_FuncMap);
        // If the map was never cached, the method returns null, which treeNodeClick treats as
        // having no guide.
        if (StringUtils.isNotBlank(funcMapCache)) {
            Map<String, String> funcMap = (Map<String, String>)SerializationUtils.fromJsonString(funcMapCache, Map.class);
            if (null != funcMap) {
                funcUrl = funcMap.get(funcNumber);
            }
        }
        return funcUrl;
    }

}
