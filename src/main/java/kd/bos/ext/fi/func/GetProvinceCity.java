/*
 * Expression function GetProvinceCity that, given a bank branch id (Long) or number (String) and a
 * selector, returns the province or city name of the branch's administrative division. It loads
 * the bd_bebank record, reads its division from the city field or basedatafield1, reloads that
 * division, and walks up by its level.
 */
package kd.bos.ext.fi.func;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GetProvinceCity implements BOSUDFunction {

    @Override
    public String getName() {
        // The expression engine calls the function by this name.
        return "GetProvinceCity";
    }
    /**
     * @param params [0]开户行ID或编号，[1]PROVINCE或CITY
     **/
    public Object call(Object... params) {
        if (params[0] == null) {
            return null;
        }

        QFilter[] filters = null;
        // A Long filters by id and a String by number; any other non-null type throws.
        if (params[0] instanceof Long) {
            filters = new QFilter[] {new QFilter("id", "=", params[0])};
        } else if (params[0] instanceof String) {
            // 字符串按编码过滤
            filters = new QFilter[] {new QFilter("number", "=", params[0])};
        }  else {
           throw new RuntimeException(ResManager.loadKDString("数据类型错误，期望的类型为Long或String，实际类型：%1$s。", "GetProvinceCity_0", "bos-ext-fi", params[0].getClass().getName()));
       }

       DynamicObject beBank = BusinessDataServiceHelper.loadSingleFromCache("bd_bebank", filters);
       if(beBank == null) {
           return null;
       }

       String provinceName = null;
       String cityName = null;
       // 城市字段兼容city和basedatafield1两种
       DynamicObject adminDivision = null;
       // The city property is preferred; basedatafield1 is the fallback, and having neither
       // throws.
       IDataEntityProperty cityProp = beBank.getDataEntityType().getProperties().get("city");
       if (cityProp == null) {
           cityProp = beBank.getDataEntityType().getProperties().get("basedatafield1");
           if (cityProp == null) {
               throw new RuntimeException(ResManager.loadKDString("找不到目标属性：city。", "GetProvinceCity_1", "bos-ext-fi"));
           }
           adminDivision = beBank.getDynamicObject("basedatafield1");
       } else {
           adminDivision = beBank.getDynamicObject("city");
       }

       if (adminDivision == null) {
           return null;
       }

       // 加载行政区划
       adminDivision = BusinessDataServiceHelper.loadSingleFromCache(adminDivision.getLong("id"), "bd_admindivision");
       int level = adminDivision.getInt("level");
       // Level 1 gives only a province; level 2 uses the parent as province; level 3 loads its
       // parent city and uses that city's parent as province; other levels leave both null.
       if (level == 1) {
           // 省
           provinceName = adminDivision.getString("name");
       } else if (level == 2) {
           // 市
           provinceName = adminDivision.getString("parent.name");
           cityName = adminDivision.getString("name");
       } else if (level == 3) {
            // 区县
           DynamicObject city = BusinessDataServiceHelper.loadSingle(adminDivision.getLong("parent.id"), "bd_admindivision",
                   "id, name, level, iscity, basedatafield.id, basedatafield.name, parent.id, parent.name,country");
           provinceName = city.getString("parent.name");
           cityName = city.getString("name");
       }
       // Only "province", in any case, selects the province; any other value returns the city,
       // which is null for a level 1 division.
       boolean getProvince = "province".equalsIgnoreCase((String) params[1]);
       return  getProvince ? provinceName : cityName;

    }
    /**
     * A fresh instance per evaluation; the class keeps no state.
     */
    @Override
    public BOSUDFunction getInstance(ExpressionContext expContext) {
        // 每次调用都返回一个新的实例
        return new GetProvinceCity();
    }
}
