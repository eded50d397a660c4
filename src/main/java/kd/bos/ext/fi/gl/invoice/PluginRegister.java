/*
 * Resolves an invoice-detail viewer plugin for a business app id. A static map from app id to
 * implementation class name is seeded with three apps at class load, and a JSON config change can
 * override its entries at runtime. getPluginInstane looks up the class name, falling back to an
 * empty default, and keeps one reflectively created instance per class name in a second map. Apps
 * that map to the same class share that instance.
 */
package kd.bos.ext.fi.gl.invoice;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.ext.fi.invoice.IViewInvoicePlugin;
import kd.bos.ext.fi.invoice.param.InvoiceResult;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

/**
 * 明细插件注册器
 *
 */
public class PluginRegister {
    private final static Map<String/*appId*/,String/*plugin实现类*/>registerMap=new ConcurrentHashMap<>(8);
    private final static Map<String/*plugin实现类*/,IViewInvoicePlugin>instanceMap=new ConcurrentHashMap<>(8);
    /**
     * The binary name with '$' is used because Class.forName loads a nested class only in that
     * form.
     */
    private final static String DEFAULT_VIEW_PLUGIN_CLASS="kd.bos.ext.fi.gl.invoice.PluginRegister$DefaultViewVoicePlugin";
    /**
     * Built once at class initialization from the tenant of the current request context, e.g.
     * tenant t1 gives "t1_fi.gl.invoiceconfig".
     */
    private final static String MC_KEY = String.format("%s_%s",RequestContext.get().getTenantId(), "fi.gl.invoiceconfig");
    static {
        //注册mc动态配置监听
        registerMCListener();
        register("em","kd.fi.er.mservice.voucher.ErViewInvoicePlugin");
        register("ap","kd.fi.ap.business.invoice.GlInvoiceViewImpl");
        register("ar","kd.fi.ar.business.invoice.GlInvoiceViewImpl");

    }
    private static void  register(String appId,String clazz){
            registerMap.put(appId,clazz);
    }

    private static void registerMCListener() {
        ConfigurationUtil.observeChange(MC_KEY, (key, newValue) -> {
            // Reads the JSON from the system property under the same key rather than from the
            // callback value; a blank value leaves the map unchanged.
            String configJson = System.getProperty(MC_KEY);
            if (StringUtils.isBlank(configJson)) {
                return;
            }
            LogFactory.getLog(PluginRegister.class).info("detect invoice config:{}",configJson);
            // putAll overrides only the app ids present in the config; other registrations,
            // including the three seeded ones, stay as they were.
            Map<String,String> configMap=SerializationUtils.fromJsonString(configJson,Map.class);
            //用动态配置覆盖掉
            registerMap.putAll(configMap);
        });
    }

    /**
     * 所有明细查询统一入口
     */
    public static IViewInvoicePlugin getPluginInstane(String appId) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // An app id with no entry falls back to the default class, whose view always returns an
        // empty list.
        String clazz=registerMap.getOrDefault(appId, DEFAULT_VIEW_PLUGIN_CLASS);
        //可能有多个业务appId映射到同一个实现，做实例化缓存
        instanceMap.putIfAbsent(clazz, (IViewInvoicePlugin) Class.forName(clazz).newInstance());
        // putIfAbsent keeps the first stored instance for a class name, so every later call
        // returns that same object.
        return instanceMap.get(clazz);
    }

    /**
     * 默认提供的明细查询空实现
     */
    public static class DefaultViewVoicePlugin implements IViewInvoicePlugin{
        @Override
        public List<InvoiceResult> view(Map<String, List<Long>> billMap) {
            return Collections.emptyList();
        }
    }
}
