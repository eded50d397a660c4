/*
 * Backs the cost-accounting system-parameter form. It keeps dependent fields consistent as values
 * change, limits the two bill-type pickers to the bill types configured in cal_setting, and
 * handles a change of dischargetype saved through the "donothing" operation. For that change,
 * beforeDoOperation rejects it when purchase or outsourcing cost records already have vouchers,
 * and afterDoOperation rewrites fdischargetype on the matching cost records. The two phases share
 * page-cache state: "olddischargetype" is the baseline, set in afterBindData and reset after each
 * save. "curPeriodBeginDate2CostAccountIdMap" is written by beforeDoOperation and read then
 * cleared by afterDoOperation, so the before step must run first for any records to be updated.
 */
package kd.bos.ext.fi.cal.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IParameterModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.cal.common.enums.DischargeTypeEnum;
import kd.bos.ext.fi.cal.common.model.CustomValue;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements BeforeF7SelectListener so the plugin can register itself on its own bill-type fields
 * and filter their lookup lists.
 */
public class CalSysParamsPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
   /**
    * Primary key used by getSettingObj to load the cal_setting row from cache.
    */
   public static final long ID = 683799445774680063L;
   private static final Log logger = LogFactory.getLog(CalSysParamsPlugin.class);
   // 供应链业财参数实体
   private static final String ENTITY_SCM_BIZ_FIN_PARAM = "bd_scmbizfin_param";
   /**
    * Holds the same string that checkIsLegalPerson compares literally against the org pattern's
    * patterntype.
    */
   public static final String NO_LEGAL_PERSON = "3";


   public CalSysParamsPlugin() {
   }

   /**
    * Hooks costsumbilltype and handcostadjustbilltype so that beforeF7Select runs before either
    * lookup opens.
    */
   public void registerListener(EventObject e) {
      super.registerListener(e);
      this.addF7Listener(this,"costsumbilltype","handcostadjustbilltype");
   }

   /**
    * Skips keys whose control is not on the current view, so a layout lacking one of the fields
    * does not cause a failed cast or a null dereference.
    */
   private void addF7Listener(BeforeF7SelectListener listener, String... f7Name) {
      for(String f7Key : f7Name) {
         BasedataEdit f7Control = (BasedataEdit)this.getView().getControl(f7Key);
         if(null != f7Control) {
            f7Control.addBeforeF7SelectListener(listener);
         }
      }

   }

   /**
    * Every caller reads its configuration from this one cached cal_setting object: bill-type
    * collections, divide-basis columns and dimension columns.
    */
   public static DynamicObject getSettingObj() {
      return BusinessDataServiceHelper.loadSingleFromCache(ID, "cal_setting");
   }

   /**
    * The boolean returned by the cal balance service picks the balance entity (cal_bal or
    * cal_balance) whose metadata getDiffAllocComboItems reads.
    */
   public static boolean isNewBalance(){
      return (boolean) DispatchServiceHelper.invokeBizService("fi","cal","CalBalanceService","isNewPeriodBal");
   }

   /**
    * Strips at most one leading and one trailing comma from the stored column list, for example
    * ",material,lot," becomes "material,lot".
    */
   public static String getDivideBasisStr(){
      DynamicObject setting = getSettingObj();
      String divideBasisStr = setting.getString("dividebasiscols");
      if (divideBasisStr.startsWith(",")){
         divideBasisStr = divideBasisStr.substring(1,divideBasisStr.length());
      }
      if (divideBasisStr.endsWith(",")){
         divideBasisStr = divideBasisStr.substring(0,divideBasisStr.length()-1);
      }
      return divideBasisStr;
   }

   /**
    * Same trimming as getDivideBasisStr, applied to the caldimensioncols list.
    */
   public static String getCalDimensionStr(){
      DynamicObject setting = getSettingObj();
      String calDimensionStr = setting.getString("caldimensioncols");
      if (calDimensionStr.startsWith(",")){
         calDimensionStr = calDimensionStr.substring(1,calDimensionStr.length());
      }
      if (calDimensionStr.endsWith(",")){
         calDimensionStr = calDimensionStr.substring(0,calDimensionStr.length()-1);
      }
      return calDimensionStr;
   }



   /**
    * Routes a field change to the rule for that field: bill-type defaults, the entry-count range,
    * discharge-type linkage, the multi-factory confirmation, write-back locking, and companion
    * columns for difference allocation.
    */
   public void propertyChanged(PropertyChangedArgs e) {
      super.propertyChanged(e);
      String key = e.getProperty().getName();
      // The outer else runs when costsumbiztype changed or costsumbilltype was cleared to null,
      // and the inner else does the same for the hand-cost-adjust pair. In both cases the bill
      // type is re-derived from the business type, so clearing a bill type refills it instead of
      // leaving it empty.
      if(!"costsumbiztype".equals(key) && (!"costsumbilltype".equals(key) || this.getModel().getValue("costsumbilltype") != null)) {
         if(!"handcostadjustbiztype".equals(key) && (!"handcostadjustbilltype".equals(key) || this.getModel().getValue("handcostadjustbilltype") != null)) {
            if("maxnumberentries".equals(key)) {
               int maxNumberEntries = ((Integer)this.getModel().getValue("maxnumberentries")).intValue();
               // The allowed range is 1 to 400000. The value is reset to 1000 before the exception
               // is thrown so the model never keeps an out-of-range number. For example, entering
               // 500000 leaves 1000 and shows the error.
               if(maxNumberEntries > 400000) {
                  this.getModel().setValue("maxnumberentries", Integer.valueOf(1000));
                  throw new KDBizException(ResManager.loadKDString("最大分录数不能超过40万", "CalSysParamsPlugin_0", "bos-ext-fi", new Object[0]));
               }

               if(maxNumberEntries <= 0) {
                  this.getModel().setValue("maxnumberentries", Integer.valueOf(1000));
                  throw new KDBizException(ResManager.loadKDString("最大分录数必须大于等于1", "CalSysParamsPlugin_1", "bos-ext-fi", new Object[0]));
               }
            } else if("dischargetype".equals(key)) {
               String dischargetype = (String)this.getModel().getValue("dischargetype");
               // initbill_need_repeattemp is editable only while dischargetype is B. For any other
               // value it is disabled and forced to false so a stale true cannot be saved.
               if(!"B".equals(dischargetype)) {
                  this.getView().setEnable(Boolean.valueOf(false), new String[]{"initbill_need_repeattemp"});
                  this.getModel().setValue("initbill_need_repeattemp", Boolean.valueOf(false));
               } else {
                  this.getView().setEnable(Boolean.valueOf(true), new String[]{"initbill_need_repeattemp"});
                  // 暂估核销方式为 B 时，联动 bd_scmbizfin_param 中当前组织分录的 estimatebookmode 置为 A
                  linkageScmBizFinParamToInventory();
               }
            } else if("multifactoryaccount".equals(key)) {
               // A missing old value counts as false, so a first change from empty to true still
               // goes through the confirmation.
               Object oldValue = e.getChangeSet()[0].getOldValue();
               if(null == oldValue) {
                  oldValue = Boolean.valueOf(false);
               }

               Object newValue = e.getChangeSet()[0].getNewValue();
               if(oldValue != null && newValue != null) {
                  Boolean oldValueflag = Boolean.valueOf(oldValue.toString());
                  Boolean newValueflag = Boolean.valueOf(newValue.toString());
                  // Only a false-to-true change asks for confirmation. The JSON CustomValue
                  // carries the property name plus new and old values as strings, so
                  // confirmCallBack can keep or revert the value already in the model.
                  if(!oldValueflag.booleanValue() && newValueflag.booleanValue()) {
                     CustomValue customValue = new CustomValue(key, newValue.toString(), oldValue.toString());
                     this.getView().showConfirm(ResManager.loadKDString("【多工厂核算】改为是后，则按库存组织进行维护标准成本，是否确认修改？", "CalSysParamsPlugin_6", "bos-ext-fi", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(key, this),(Map)null, JSON.toJSONString(customValue));
                  }
               }
            } else if("ap_estimation".equals(key)) {
               // When payable estimation is on, issameperiodwriteback is forced to B and locked;
               // turning estimation off only unlocks it.
               boolean apEstimation = ((Boolean)this.getModel().getValue("ap_estimation")).booleanValue();
               if(apEstimation) {
                  this.getModel().setValue("issameperiodwriteback", Character.valueOf('B'));
                  this.getView().setEnable(Boolean.valueOf(false), new String[]{"issameperiodwriteback"});
               } else {
                  this.getView().setEnable(Boolean.valueOf(true), new String[]{"issameperiodwriteback"});
               }
            } else if("diffalloccols".equals(key)){
               // Rebuilds the list without empty tokens, each kept token followed by a comma, for
               // example ",calorg,,warehouse" becomes "calorg,warehouse,".
               String colsStr = (String)getModel().getValue("diffalloccols");
               if(!StringUtils.isEmpty(colsStr)){
                   String[] colsStrs = colsStr.split(",");
                   StringBuilder sb = new StringBuilder();
                   for (String col : colsStrs) {
                      if(!StringUtils.isEmpty(col)){
                         sb.append(col);
                         sb.append(",");
                      }
                   }
                   colsStr = sb.toString();
                   // Adds required companions in three fixed passes, each working on the previous
                   // result: storageorgunit needs calorg, warehouse needs storageorgunit, location
                   // needs warehouse. Example: "storageorgunit,warehouse," becomes
                   // "storageorgunit,calorg,warehouse," in the first pass, and the other two
                   // passes return null.
                   String calorg = checkCoupleItem(colsStr, "storageorgunit", "calorg");
                   if (calorg != null) {
                      colsStr = calorg;
                   }
                   String storageorgunit = checkCoupleItem(colsStr, "warehouse", "storageorgunit");
                   if (storageorgunit != null) {
                      colsStr = storageorgunit;
                   }
                   String location = checkCoupleItem(colsStr, "location", "warehouse");
                   if (location != null) {
                      colsStr = location;
                   }
                   // Writes back only when a pass inserted a column, so an already complete list
                   // is not set again.
                   if (storageorgunit != null||
                           calorg != null || location != null) {
                      getModel().setValue("diffalloccols", colsStr);
                   }
               }
            }
         } else {
            // Business type A picks from the in bill types and B from the out bill types. Any
            // other value, including null, is replaced by A.
            String biztype = (String)this.getModel().getValue("handcostadjustbiztype");
            DynamicObject setting = getSettingObj();
            if("A".equals(biztype)) {
               this.setInBillTypes("handcostadjustbilltype", setting);
            } else if("B".equals(biztype)) {
               this.setOutBillTypes("handcostadjustbilltype", setting);
            } else {
               this.getModel().setValue("handcostadjustbiztype", "A");
            }
         }
      } else {
         // Same derivation for the cost-summary pair, except that an unknown business type falls
         // back to B.
         String biztype = (String)this.getModel().getValue("costsumbiztype");
         DynamicObject setting = getSettingObj();
         if("A".equals(biztype)) {
            this.setInBillTypes("costsumbilltype", setting);
         } else if("B".equals(biztype)) {
            this.setOutBillTypes("costsumbilltype", setting);
         } else {
            this.getModel().setValue("costsumbiztype", "B");
         }
      }

   }

   /**
    * 暂估核销方式为 B 时，联动 bd_scmbizfin_param：
    * - 找到 org_id 等于当前组织的分录行；
    * - 若该行 estimatebookmode 不为 A，则置为 A 并保存。
    *
    * 异常不抛出，只记日志。
    */
   private void linkageScmBizFinParamToInventory() {
      // Uses the first bd_scmbizfin_param head that an unfiltered queryOne returns. The head is
      // then reloaded in full so its entry collection can be edited and saved. The loop stops at
      // the first entry for the org, so at most one row changes, and the save runs only when a
      // value actually changed. Catching Throwable keeps a failure here from breaking the
      // propertyChanged call that triggered it.
      try {
         Long orgId = getEffectOrgId();
         if (orgId == null || orgId.longValue() == 0L) {
            return;
         }
         DynamicObject head = QueryServiceHelper.queryOne(ENTITY_SCM_BIZ_FIN_PARAM, "id", new QFilter[0]);
         if (head == null) {
            return;
         }
         DynamicObject saveObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(head.getLong("id")), ENTITY_SCM_BIZ_FIN_PARAM);
         if (saveObj == null) {
            return;
         }
         DynamicObjectCollection entries = saveObj.getDynamicObjectCollection("entry");
         boolean changed = false;
         if (entries == null) {
            return;
         }
         for (DynamicObject entry : entries) {
            // Entries belonging to other orgs are left untouched.
            if (entry.getLong("org_id") != orgId.longValue()) {
               continue;
            }
            if (!"A".equals(entry.getString("estimatebookmode"))) {
               entry.set("estimatebookmode", "A");
               changed = true;
            }
            break;
         }
         if (changed) {
            SaveServiceHelper.save(new DynamicObject[]{saveObj});
            logger.info("业财参数日志 CalSysParamsPlugin#linkageScmBizFinParamToInventory: orgId=" + orgId + " set estimatebookmode=A");
         }
      } catch (Throwable ex) {
         logger.warn("业财参数日志 CalSysParamsPlugin#linkageScmBizFinParamToInventory: failed", ex);
      }
   }

   /**
    * 获取当前组织 id：
    * - 优先取 IParameterModel.getOrgId()；
    * - 取不到时取 FormShowParameter 自定义参数 orgid。
    */
   private Long getEffectOrgId() {
      try {
         // A zero org id is treated the same as no id. An exception from the parameter-model cast
         // or call is logged and the custom "orgid" show parameter is tried instead. A non-numeric
         // orgid yields null, and callers then skip their work.
         Long org = ((IParameterModel) getModel()).getOrgId();
         if (org != null && org.longValue() != 0L) {
            return org;
         }
      } catch (Exception ex) {
         logger.warn("业财参数日志 CalSysParamsPlugin#getEffectOrgId: getOrgId failed", ex);
      }
      Object orgObj = getView().getFormShowParameter().getCustomParams().get("orgid");
      if (orgObj != null) {
         try {
            return Long.parseLong(String.valueOf(orgObj));
         } catch (NumberFormatException nfe) {
            logger.warn("业财参数日志 CalSysParamsPlugin#getEffectOrgId: invalid orgid " + orgObj);
         }
      }
      return null;
   }

   /**
    * Returns true only when the "orgid" show parameter is present, the org and its pattern both
    * load, and the pattern's patterntype equals "3". Every missing link returns false.
    */
   private boolean checkIsLegalPerson() {
      boolean isLegalPerson = false;
      Object orgObj = getView().getFormShowParameter().getCustomParams().get("orgid");
      if(orgObj != null) {
         Long orgObjId = Long.valueOf(Long.parseLong(String.valueOf(orgObj)));
         DynamicObject accountOrg = BusinessDataServiceHelper.loadSingle(orgObjId, "bos_org");
         if(accountOrg != null) {
            DynamicObject orgpattern = accountOrg.getDynamicObject("orgpattern");
            if(orgpattern != null) {
               // Reloads the referenced pattern with only patterntype selected, so that field is
               // read from a freshly loaded bos_org_pattern row.
               orgpattern = BusinessDataServiceHelper.loadSingle(orgpattern.getPkValue(), "bos_org_pattern", "patterntype");
               if(orgpattern != null) {
                  String patterntype = orgpattern.getString("patterntype");
                  isLegalPerson = "3".equals(patterntype);
               }
            }
         }
      }

      return isLegalPerson;
   }

   /**
    * Handles the answer to the multi-factory prompt: Yes keeps the new value, any other result
    * restores the old one. beginInit and endInit wrap the write so the change does not trigger
    * propertyChanged and prompt again, and updateView refreshes the field on screen.
    */
   @Override
   public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
      String callBackId = messageBoxClosedEvent.getCallBackId();
      if (StringUtils.equals(callBackId, "multifactoryaccount")) {
         MessageBoxResult result = messageBoxClosedEvent.getResult();
         String customVauleStr = messageBoxClosedEvent.getCustomVaule();
         CustomValue customValue = JSON.parseObject(customVauleStr,CustomValue.class);
         String value = (result==MessageBoxResult.Yes)?customValue.getNewValue():customValue.getOldValue();
         IDataModel model = this.getModel();
         model.beginInit();
         model.setValue(customValue.getPropertyName(), value);
         model.endInit();
         this.getView().updateView(customValue.getPropertyName());
         boolean multifactoryaccount = ((Boolean) this.getModel().getValue("multifactoryaccount")).booleanValue();
         // Once multi-factory accounting is true, the field is locked, matching the rule applied
         // in afterBindData.
         if(multifactoryaccount) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"multifactoryaccount"});
         } else {
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"multifactoryaccount"});
         }
      }
   }

   /**
    * Prefers the standard sales-out bill type when it appears in cal_setting's caloutbilltypes,
    * compared by id string. Otherwise it uses the id of the first configured entry. An empty list
    * raises an error telling the user to maintain outbound bill types first.
    */
   private void setOutBillTypes(String billTypeField, DynamicObject setting) {
      DynamicObjectCollection calOutBillTypes = setting.getDynamicObjectCollection("caloutbilltypes");
      DynamicObject outBillType = BusinessDataServiceHelper.load("bos_billtype", "billtype", new QFilter[]{new QFilter("number", "=", "im_SalOutBill_STD_BT_S")})[0];
      boolean isContain = false;
      if(calOutBillTypes.size() >= 1) {
         Iterator billTypeIterator = calOutBillTypes.iterator();

         while(billTypeIterator.hasNext()) {
            DynamicObject billtype = (DynamicObject)billTypeIterator.next();
            if(outBillType.getString("id").equals(billtype.getDynamicObject("fbasedataid").getString("id"))) {
               isContain = true;
               break;
            }
         }

         if(isContain) {
            this.getModel().setValue(billTypeField, outBillType);
         } else {
            this.getModel().setValue(billTypeField, Long.valueOf(calOutBillTypes.get(0).getDynamicObject("fbasedataid").getLong("id")));
         }

      } else {
         throw new KDBizException(ResManager.loadKDString("请通过财务云--存货核算--公共配置--核算单单据类型下维护出库核算单据", "CalSysParamsPlugin_2", "bos-ext-fi", new Object[0]));
      }
   }

   /**
    * Mirror of setOutBillTypes for calinbilltypes, preferring the standard purchase-in bill type.
    */
   private void setInBillTypes(String billTypeField, DynamicObject setting) {
      DynamicObjectCollection calInBillTypes = setting.getDynamicObjectCollection("calinbilltypes");
      DynamicObject inBillType = BusinessDataServiceHelper.load("bos_billtype", "billtype", new QFilter[]{new QFilter("number", "=", "im_PurInBill_STD_BT_S")})[0];
      boolean isContain = false;
      if(calInBillTypes.size() >= 1) {
         Iterator billTypeIterator = calInBillTypes.iterator();

         while(billTypeIterator.hasNext()) {
            DynamicObject billtype = (DynamicObject)billTypeIterator.next();
            if(inBillType.getString("id").equals(billtype.getDynamicObject("fbasedataid").getString("id"))) {
               isContain = true;
               break;
            }
         }

         if(isContain) {
            this.getModel().setValue(billTypeField, inBillType);
         } else {
            this.getModel().setValue(billTypeField, Long.valueOf(calInBillTypes.get(0).getDynamicObject("fbasedataid").getLong("id")));
         }

      } else {
         throw new KDBizException(ResManager.loadKDString("请通过财务云--存货核算--公共配置--核算单单据类型下维护入库核算单据", "CalSysParamsPlugin_3", "bos-ext-fi", new Object[0]));
      }
   }

   /**
    * Applies the same enable rules as propertyChanged to the starting values. It then fills the
    * diffalloccols combo from the divide-basis and dimension columns, and defaults that field to
    * ",calorg," when it holds no real column.
    */
   public void afterCreateNewData(EventObject e) {
      super.afterCreateNewData(e);
      String dischargetype = (String)this.getModel().getValue("dischargetype");
      if(!"B".equals(dischargetype)) {
         this.getView().setEnable(Boolean.valueOf(false), new String[]{"initbill_need_repeattemp"});
         this.getModel().setValue("initbill_need_repeattemp", Boolean.valueOf(false));
      } else {
         this.getView().setEnable(Boolean.valueOf(true), new String[]{"initbill_need_repeattemp"});
      }

      // Only the true case acts here: issameperiodwriteback is forced to B and locked, as in
      // propertyChanged.
      boolean apEstimation = ((Boolean)this.getModel().getValue("ap_estimation")).booleanValue();
      if(apEstimation) {
         this.getModel().setValue("issameperiodwriteback", Character.valueOf('B'));
         this.getView().setEnable(Boolean.valueOf(false), new String[]{"issameperiodwriteback"});
      }

      String divideFieldsStr = getDivideBasisStr();
      String caldimensionFieldsStr = getCalDimensionStr();
      // Divide-basis items come first, then dimension items, both appended to the same list.
      List<ComboItem> items = new ArrayList<>();
      getDiffAllocComboItems(divideFieldsStr,items);
      getDiffAllocComboItems(caldimensionFieldsStr,items);
      // With no configured columns, the combo keeps the options defined on the form.
      if (!items.isEmpty()){
         ComboEdit co = (ComboEdit) this.getView().getControl("diffalloccols");
         co.setComboItems(items);
      }
      String colsStr = (String)getModel().getValue("diffalloccols");
      // Stays true for null, "" or comma-only values such as ",,", all of which lead to the
      // ",calorg," default.
      boolean colsStrIsNull = true;
      if(!StringUtils.isEmpty(colsStr)){
         String[] colsStrs = colsStr.split(",");

         for (String col : colsStrs) {
            if(!StringUtils.isEmpty(col)){
               colsStrIsNull = false;
               break;
            }
         }
      }
      if(colsStrIsNull){
         colsStr = ",calorg,";
         getModel().setValue("diffalloccols", colsStr);

      }


   }

   /**
    * Appends to the caller's list one item per non-empty field name. The label is the property's
    * display name on the balance entity chosen by isNewBalance, and the value is the property
    * name.
    */
   private void getDiffAllocComboItems(String calFieldsStr,List<ComboItem> items){
      if(!StringUtils.isEmpty(calFieldsStr)){
         String balanceEntity = isNewBalance()?"cal_bal":"cal_balance";
         MainEntityType entitytype = EntityMetadataCache.getDataEntityType(balanceEntity);
         String[] calFields = calFieldsStr.split(",");
         for (String calField : calFields) {
            if(!StringUtils.isEmpty(calField)){
               IDataEntityProperty pro = entitytype.findProperty(calField);
               ComboItem item = new ComboItem(pro.getDisplayName(), pro.getName());
               items.add(item);
            }
         }
      }
   }

   /**
    * Limits each bill-type lookup to the ids configured in cal_setting for the business type
    * currently selected next to it.
    */
   public void beforeF7Select(BeforeF7SelectEvent event) {
      String key = event.getProperty().getName();
      ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
      if("costsumbilltype".equals(key)) {
         String costsumbiztype = (String)this.getModel().getValue("costsumbiztype");
         showParameter.getListFilterParameter().setFilter(this.getBillTypesFilter(costsumbiztype));
      } else if("handcostadjustbilltype".equals(key)) {
         String handCostAdjustBizType = (String)this.getModel().getValue("handcostadjustbiztype");
         showParameter.getListFilterParameter().setFilter(this.getBillTypesFilter(handCostAdjustBizType));
      }

   }

   /**
    * Business type A maps to calinbilltypes ids and B to caloutbilltypes ids. An empty configured
    * list or any other business type raises an error instead of returning a filter.
    */
   private QFilter getBillTypesFilter(String biztype) {
      DynamicObject setting = getSettingObj();
      if("A".equals(biztype)) {
         DynamicObjectCollection calInBillTypes = setting.getDynamicObjectCollection("calinbilltypes");
         if(calInBillTypes.size() >= 1) {
            HashSet<Long> calInBillTypeIds = new HashSet();
            Iterator billTypeIterator = calInBillTypes.iterator();

            while(billTypeIterator.hasNext()) {
               DynamicObject calInBillType = (DynamicObject)billTypeIterator.next();
               calInBillTypeIds.add(Long.valueOf(calInBillType.getDynamicObject("fbasedataid").getLong("id")));
            }

            return new QFilter("id", "in", calInBillTypeIds);
         } else {
            throw new KDBizException(ResManager.loadKDString("请通过财务云--存货核算--公共配置--核算单单据类型下维护入库核算单据", "CalSysParamsPlugin_3", "bos-ext-fi", new Object[0]));
         }
      } else if("B".equals(biztype)) {
         DynamicObjectCollection calOutBillTypes = setting.getDynamicObjectCollection("caloutbilltypes");
         if(calOutBillTypes.size() >= 1) {
            HashSet<Long> calOutBillTypeIds = new HashSet();
            Iterator billTypeIterator = calOutBillTypes.iterator();

            while(billTypeIterator.hasNext()) {
               DynamicObject calOutBillType = (DynamicObject)billTypeIterator.next();
               calOutBillTypeIds.add(Long.valueOf(calOutBillType.getDynamicObject("fbasedataid").getLong("id")));
            }

            return new QFilter("id", "in", calOutBillTypeIds);
         } else {
            throw new KDBizException(ResManager.loadKDString("请通过财务云--存货核算--公共配置--核算单单据类型下维护出库核算单据", "CalSysParamsPlugin_2", "bos-ext-fi", new Object[0]));
         }
      } else {
         throw new KDBizException(ResManager.loadKDString("请先选择核算单类型", "CalSysParamsPlugin_4", "bos-ext-fi", new Object[0]));
      }
   }

   /**
    * Locks multifactoryaccount once it is true. When dischargetype is not B, the dropdown is cut
    * down to the BILLCOMECLEAR and UNCLEAR options, so B cannot be chosen from a non-B starting
    * value.
    */
   public void afterBindData(EventObject e) {
      super.afterBindData(e);
      boolean multifactoryaccount = ((Boolean)this.getModel().getValue("multifactoryaccount")).booleanValue();
      if(multifactoryaccount) {
         this.getView().setEnable(Boolean.valueOf(false), new String[]{"multifactoryaccount"});
      } else {
         this.getView().setEnable(Boolean.valueOf(true), new String[]{"multifactoryaccount"});
      }

      String dischargetype = (String)this.getModel().getValue("dischargetype");
      if(!"B".equals(dischargetype)) {
         ComboEdit co = (ComboEdit)this.getView().getControl("dischargetype");
         ComboProp dischargetypeProp = (ComboProp)this.getModel().getProperty("dischargetype");
         List<ValueMapItem> comboItems = dischargetypeProp.getComboItems();
         List<ComboItem> items = new ArrayList();
         Iterator comboItemIterator = comboItems.iterator();

         while(comboItemIterator.hasNext()) {
            ValueMapItem comboItem = (ValueMapItem)comboItemIterator.next();
            String key = comboItem.getValue();
            if(DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(key) || DischargeTypeEnum.UNCLEAR.getValue().equals(key)) {
               items.add(new ComboItem(comboItem.getName(), key));
            }
         }

         co.setComboItems(items);
      }

      // Baseline that beforeDoOperation compares against to detect a discharge-type change.
      this.getPageCache().put("olddischargetype", dischargetype);
   }

   /**
    * Returns the list with addVal inserted right after hasVal when hasVal is present and addVal is
    * absent, otherwise null. Because split drops trailing empty tokens, exactly one trailing comma
    * is appended. For example, "storageorgunit," with calorg gives "storageorgunit,calorg,", and
    * "warehouse,storageorgunit," gives null.
    */
   private String checkCoupleItem(String str, String hasVal, String addVal) {
      String[] items = str.split(",");
      int hasValIdx = -1;
      int addValIdx = -1;

      for (int i = 0; i < items.length; i++) {
         if (items[i].equals(hasVal)) {
            hasValIdx = i;
         }else if (items[i].equals(addVal)) {
            addValIdx = i;
         }
      }

      if (hasValIdx > -1 && addValIdx == -1) {
         //将维度字段插入在旁边相邻的依据字段的后面
         items[hasValIdx] = hasVal + "," +addVal;

         return String.join(",", items)+",";
      }else {
         return null;
      }
   }

   /**
    * Runs only for the donothing operation when dischargetype changed. It collects the effective
    * orgs, maps each current period begin date to its enabled cost accounts, and looks for
    * voucher-marked purchase or outsourcing cost records on or after those dates. Any hit makes
    * showErrMsg throw, which stops the operation. Otherwise the map is cached for
    * afterDoOperation.
    */
   public void beforeDoOperation(BeforeDoOperationEventArgs args) {
      super.beforeDoOperation(args);
      String key = ((AbstractOperate)args.getSource()).getOperateKey();
      if("donothing".equals(key)) {
         String newDischargetype = (String)this.getModel().getValue("dischargetype");
         String oldDischargetype = this.getPageCache().get("olddischargetype");
         // An empty or unchanged discharge type caches nothing, so updateBillDischargetype later
         // returns without updating.
         if(!StringUtils.isEmpty(newDischargetype) && !newDischargetype.equals(oldDischargetype)) {
            Long orgId = ((IParameterModel)this.getModel()).getOrgId();
            Set<Long> allEffectOrgIds = getEffectOrgIds(orgId);
            Map<Date, Set<Long>> curPeriodBeginDate2CostAccountIdMap = getCurBeginDate2EnableCostAccountMap(allEffectOrgIds);
            Set<Long> hasVoucherOrgIds = new HashSet(4);
            List<Input> inputs = new ArrayList(4);
            QFilter voucherFilter = new QFilter("isvoucher", "=", true);
            voucherFilter.and("bizentityobject", "in", new String[]{"im_purinbill", "im_mdc_ominbill", "im_ospurinbill"});
            Iterator<Map.Entry<Date, Set<Long>>> entryIterator = curPeriodBeginDate2CostAccountIdMap.entrySet().iterator();

            Map.Entry<Date, Set<Long>> entry;
            while(entryIterator.hasNext()) {
               entry = entryIterator.next();
               Date bookdate = entry.getKey();
               Set<Long> costAccountIds = entry.getValue();
               QFilter filter1 = new QFilter("costaccount", "in", costAccountIds);
               filter1.and("bookdate", ">=", bookdate);
               // Each begin date gets its own query input, because the lower bookdate bound
               // differs per group of cost accounts.
               OrmInput input = new OrmInput(this.getClass().getName(), "cal_costrecord", "calorg", new QFilter[]{filter1, voucherFilter});
               inputs.add(input);
               // Once five inputs exist, their union is read with distinct so each calorg is added
               // to hasVoucherOrgIds only once per pass.
               if(inputs.size() >= 5) {
                  DataSet dataSet = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new Input[0])).distinct();
                  Iterator rowIterator = dataSet.iterator();

                  while(rowIterator.hasNext()) {
                     Row row = (Row)rowIterator.next();
                     hasVoucherOrgIds.add(row.getLong("calorg"));
                  }
               }
            }

            // Reads the inputs once more after the loop so groups beyond the last full batch are
            // checked too.
            if(inputs.size() > 0) {
               DataSet dataSet = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new Input[0])).distinct();

               Row row;
               for(Iterator rowIterator = dataSet.iterator(); rowIterator.hasNext(); hasVoucherOrgIds.add(row.getLong("calorg"))) {
                  row = (Row)rowIterator.next();
               }
            }

            if(!hasVoucherOrgIds.isEmpty()) {
               this.showErrMsg(hasVoucherOrgIds);
            }

            // Serializes the map as one "T:id1,id2,#" segment per begin date, where T is the
            // date's epoch milliseconds. updateBillDischargetype splits on "#", ":" and "," to
            // rebuild it.
            StringBuilder builder = new StringBuilder();
            entryIterator = curPeriodBeginDate2CostAccountIdMap.entrySet().iterator();

            while(entryIterator.hasNext()) {
               entry = entryIterator.next();
               builder.append(entry.getKey().getTime());
               builder.append(":");
               Iterator costAccountIterator = entry.getValue().iterator();

               while(costAccountIterator.hasNext()) {
                  Long costAccountId = (Long)costAccountIterator.next();
                  builder.append(costAccountId);
                  builder.append(",");
               }

               builder.append("#");
            }

            this.getPageCache().put("curPeriodBeginDate2CostAccountIdMap", builder.toString());
         }

      }
   }

   /**
    * Collects enabled control entries whose cost account is also enabled, filtered to the given
    * orgs unless that set is null or empty, and groups cost account ids by current period begin
    * date. The finally block closes the DataSet and attaches any close failure to the original
    * error as suppressed.
    */
   private Map<Date, Set<Long>> getCurBeginDate2EnableCostAccountMap(Set<Long> calOrgids) {
      Map<Date, Set<Long>> map = new HashMap(4);
      QFilter filter = new QFilter("entry.isenabled", "=", true);
      filter.and("entry.costaccount.enable", "=", true);
      if(calOrgids != null && !calOrgids.isEmpty()) {
         filter.and("org", "in", calOrgids);
      }
      DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_sysctrlentity", "entry.currentperiod.begindate,entry.costaccount", filter.toArray(), (String)null);
      Throwable primaryError = null;

      try {
         Iterator rowIterator = ds.iterator();

         while(rowIterator.hasNext()) {
            Row row = (Row)rowIterator.next();
            Long costaccountid = row.getLong("entry.costaccount");
            Date curBegindate = row.getDate("entry.currentperiod.begindate");
            Set<Long> costaccountids = (Set)map.computeIfAbsent(curBegindate, (k) -> {
               return new HashSet(4);
            });
            costaccountids.add(costaccountid);
         }
      } catch (Throwable ex) {
         primaryError = ex;
         throw ex;
      } finally {
         if(ds != null) {
            if(primaryError != null) {
               try {
                  ds.close();
               } catch (Throwable closeEx) {
                  primaryError.addSuppressed(closeEx);
               }
            } else {
               ds.close();
            }
         }

      }

      return map;
   }

   /**
    * Always ends by throwing. The message lists the names of the orgs whose cost records have
    * vouchers, joined with "; ".
    */
   private void showErrMsg(Set<Long> hasVoucherOrgIds) {
      Set<String> calOrgNames = new HashSet(4);
      DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org", "name", (new QFilter("id", "in", hasVoucherOrgIds)).toArray(), (String)null);
      Throwable primaryError = null;

      try {
         Iterator rowIterator = dataSet.iterator();

         while(rowIterator.hasNext()) {
            Row row = (Row)rowIterator.next();
            calOrgNames.add(row.getString("name"));
         }
      } catch (Throwable ex) {
         primaryError = ex;
         throw ex;
      } finally {
         if(dataSet != null) {
            if(primaryError != null) {
               try {
                  dataSet.close();
               } catch (Throwable closeEx) {
                  primaryError.addSuppressed(closeEx);
               }
            } else {
               dataSet.close();
            }
         }

      }

      String msg = ResManager.loadKDString("以下组织【%1$s】的采购、委外类单据已生成凭证，不允许修改存货暂估方式。", "CalSysParamsPlugin_5", "bos-ext-fi", new Object[0]);
      msg = String.format(msg, String.join("; ", calOrgNames));
      throw new KDBizException(msg);
   }

   /**
    * Rewrites the cost records first, then makes the saved discharge type the new baseline and
    * clears the cached map. A later donothing with no change therefore neither re-checks nor
    * rewrites records.
    */
   public void afterDoOperation(AfterDoOperationEventArgs args) {
      super.afterDoOperation(args);
      String key = ((AbstractOperate)args.getSource()).getOperateKey();
      if("donothing".equals(key)) {
         this.updateBillDischargetype();
         String newDischargetype = (String)this.getModel().getValue("dischargetype");
         this.getPageCache().put("olddischargetype", newDischargetype);
         this.getPageCache().put("curPeriodBeginDate2CostAccountIdMap", (String)null);
      }

   }

   /**
    * Rebuilds the date-to-cost-account map from the cache text, then queries cal_costrecord for
    * the three purchase and outsourcing bill entities on or after each date, with no voucher
    * condition. Inputs are flushed in batches of five and cleared after each batch.
    */
   private void updateBillDischargetype() {
      String mapStr = this.getPageCache().get("curPeriodBeginDate2CostAccountIdMap");
      Map<Date, Set<Long>> bookdate2CostAccountMap = new HashMap(4);
      if(StringUtils.isEmpty(mapStr)) {
         return;
      } else {
         String[] date2costAccoutStrs = mapStr.split("#");

         for(int i = 0; i < date2costAccoutStrs.length; ++i) {
            String date2costAccoutStr = date2costAccoutStrs[i];
            if(!StringUtils.isEmpty(date2costAccoutStr)) {
               String[] dates = date2costAccoutStr.split(":");
               // Each cached segment has at least one account id, because
               // getCurBeginDate2EnableCostAccountMap only creates a set when it adds an account
               // to it.
               Date bookdate = new Date(Long.parseLong(dates[0]));
               Set<Long> costAccountids = new HashSet(4);
               String[] costAccountStrs = dates[1].split(",");

               for(int j = 0; j < costAccountStrs.length; ++j) {
                  String s = costAccountStrs[j];
                  if(!StringUtils.isEmpty(s)) {
                     costAccountids.add(Long.valueOf(s));
                  }
               }

               bookdate2CostAccountMap.put(bookdate, costAccountids);
            }
         }

         List<Input> inputs = new ArrayList(8);
         QFilter filter = new QFilter("bizentityobject", "in", new String[]{"im_purinbill", "im_mdc_ominbill", "im_ospurinbill"});
         Iterator<Map.Entry<Date, Set<Long>>> entryIterator = bookdate2CostAccountMap.entrySet().iterator();

         while(entryIterator.hasNext()) {
            Map.Entry<Date, Set<Long>> entry = entryIterator.next();
            QFilter curFilter = new QFilter("costaccount", "in", entry.getValue());
            curFilter.and("bookdate", ">=", entry.getKey());
            curFilter.and(filter);
            inputs.add(new OrmInput(this.getClass().getName(), "cal_costrecord", "id,bookdate,costaccount", curFilter.toArray()));
            if(inputs.size() >= 5) {
               DataSet dataSet = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new Input[0]));
               Throwable primaryError = null;

               try {
                  this.flush2DB(dataSet);
               } catch (Throwable ex) {
                  primaryError = ex;
                  throw ex;
               } finally {
                  if(dataSet != null) {
                     if(primaryError != null) {
                        try {
                           dataSet.close();
                        } catch (Throwable closeEx) {
                           primaryError.addSuppressed(closeEx);
                        }
                     } else {
                        dataSet.close();
                     }
                  }

               }

               inputs.clear();
            }
         }

         if(inputs.size() >= 1) {
            DataSet dataSet = Algo.create(this.getClass().getName()).createDataSet(inputs.toArray(new Input[0]));
            Throwable primaryError = null;

            try {
               this.flush2DB(dataSet);
            } catch (Throwable ex) {
               primaryError = ex;
               throw ex;
            } finally {
               if(dataSet != null) {
                  if(primaryError != null) {
                     try {
                        dataSet.close();
                     } catch (Throwable closeEx) {
                        primaryError.addSuppressed(closeEx);
                     }
                  } else {
                     dataSet.close();
                  }
               }

            }
         }

      }
   }

   /**
    * Sets fdischargetype on the given records to the form's current value. Rows are ordered by
    * cost account and then bookdate, and ids are gathered in chunks of 5000. Each chunk runs under
    * a sharding hint built from that chunk's own cost accounts and bookdate range, so the update
    * can be routed to the matching shards of t_cal_calcostrecord.
    */
   private void flush2DB(DataSet dataSet) {
      String newDischargetype = (String)this.getModel().getValue("dischargetype");
      String updateSql = "update t_cal_calcostrecord set fdischargetype = ? where fid in ";
      dataSet = dataSet.orderBy(new String[]{"costaccount", "bookdate"});
      Set<Long> costAccountIds = new HashSet(4);
      Date minBookdate = null;
      Date maxBookdate = null;
      Set<Long> ids = new HashSet(5000);
      Iterator rowIterator = dataSet.iterator();

      Long id;
      Long costAccountId;
      Date bookdate;
      while(rowIterator.hasNext()) {
         Row row = (Row)rowIterator.next();
         id = row.getLong("id");
         costAccountId = row.getLong("costaccount");
         bookdate = row.getDate("bookdate");
         // The running minimum and maximum bookdate give the bounds of the hint; they are reset
         // after each chunk so the next hint covers only its own rows.
         if(minBookdate == null || minBookdate.after(bookdate)) {
            minBookdate = bookdate;
         }

         if(maxBookdate == null || maxBookdate.before(bookdate)) {
            maxBookdate = bookdate;
         }

         costAccountIds.add(costAccountId);
         ids.add(id);
         if(ids.size() >= 5000) {
            ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.in_range, costAccountIds), new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, minBookdate), new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, maxBookdate)});
            Throwable primaryError = null;

            try {
               ctx.set();
               DB.execute(new DBRoute("cal"), updateSql + this.getIdInString(ids), new Object[]{newDischargetype});
            } catch (Throwable ex) {
               primaryError = ex;
               throw ex;
            } finally {
               if(ctx != null) {
                  if(primaryError != null) {
                     try {
                        ctx.close();
                     } catch (Throwable closeEx) {
                        primaryError.addSuppressed(closeEx);
                     }
                  } else {
                     ctx.close();
                  }
               }

            }

            // Clearing the chunk state keeps each update statement and hint limited to at most
            // 5000 ids.
            ids.clear();
            minBookdate = null;
            maxBookdate = null;
            costAccountIds.clear();
         }
      }

      // Remaining ids below 5000 are written with the same hint-and-update step.
      if(ids.size() > 0) {
         ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord", new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.in_range, costAccountIds), new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, minBookdate), new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, maxBookdate)});
         Throwable primaryError = null;

         try {
            ctx.set();
            DB.execute(new DBRoute("cal"), updateSql + this.getIdInString(ids), new Object[]{newDischargetype});
         } catch (Throwable ex) {
            primaryError = ex;
            throw ex;
         } finally {
            if(ctx != null) {
               if(primaryError != null) {
                  try {
                     ctx.close();
                  } catch (Throwable closeEx) {
                     primaryError.addSuppressed(closeEx);
                  }
               } else {
                  ctx.close();
               }
            }

         }
      }

   }

   /**
    * If the current org has no subordinates under view type "10", only the current org is
    * returned. Otherwise, subordinates that hold their own enabled cal_params parameter record are
    * found with SQL. Those orgs, as expanded by getAllSubordinateOrgs, are removed from the
    * subordinate set, and the current org is always added back.
    */
   private Set<Long> getEffectOrgIds(Long curOrgId) {
      List<Long> allChildOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs("10", Collections.singletonList(curOrgId), false);
      if(allChildOrgs.isEmpty()) {
         return Collections.singleton(curOrgId);
      } else {
         String sql = "SELECT DISTINCT FORGID FROM t_bas_sysparameter WHERE FPARAMID IN (SELECT FID FROM t_bas_sysparaconsole WHERE FFORMID = 'cal_params' AND FENABLED='1') AND FVIEWTYPEID= '10' ";
         String idInString = this.getIdInString(allChildOrgs);
         sql = sql + " AND FORGID IN " + idInString;
         List<Long> noEffectOrgIds = new ArrayList(10);
         DataSet ds = DB.queryDataSet(this.getClass().getName(), new DBRoute("sys"), sql);
         Throwable primaryError = null;

         try {
            Iterator rowIterator = ds.iterator();

            while(rowIterator.hasNext()) {
               Row row = (Row)rowIterator.next();
               Long id = row.getLong("FORGID");
               if(null != id) {
                  noEffectOrgIds.add(id);
               }
            }
         } catch (Throwable ex) {
            primaryError = ex;
            throw ex;
         } finally {
            if(ds != null) {
               if(primaryError != null) {
                  try {
                     ds.close();
                  } catch (Throwable closeEx) {
                     primaryError.addSuppressed(closeEx);
                  }
               } else {
                  ds.close();
               }
            }

         }

         List<Long> allNoEffectOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("10", noEffectOrgIds, true);
         Set<Long> effectOrgIds = new HashSet(10);
         effectOrgIds.addAll(allChildOrgs);
         effectOrgIds.removeAll(allNoEffectOrgIds);
         effectOrgIds.add(curOrgId);
         return effectOrgIds;
      }
   }

   /**
    * Renders the collection as an SQL IN list using each element's toString, for example ids 1, 2,
    * 3 give "(1,2,3)" and an empty collection gives "()".
    */
   private String getIdInString(Collection allChildOrgs) {
      StringBuilder builder = new StringBuilder();
      builder.append("(");
      Iterator iterator = allChildOrgs.iterator();

      while(iterator.hasNext()) {
         Object allChildOrg = iterator.next();
         builder.append(allChildOrg);
         if(iterator.hasNext()) {
            builder.append(",");
         }
      }

      builder.append(")");
      return builder.toString();
   }
}
