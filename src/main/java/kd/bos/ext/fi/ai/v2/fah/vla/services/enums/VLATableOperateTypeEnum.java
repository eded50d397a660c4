/*
 * Defines table operations as single bit flags that are OR-ed into one integer saying which
 * operations a table supports. buildSupportTableOperate and the getAllSupportTableOperate
 * overloads produce such masks, and printSupportTableOperateCode lists the flags set in a mask.
 */
package kd.bos.ext.fi.ai.v2.fah.vla.services.enums;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.ext.fi.ai.v2.fah.service.enums.IFahCodeEnum;

/**
 * VLA表操作类型（按位组合）
 *
 */
public enum VLATableOperateTypeEnum implements IFahCodeEnum<Integer> {

/*
    {"1":"增","2":"改","4":"删","8":"清空","16":"变更列","32":"创建表","64":"删除表"}
*/
    Insert_Data(1),
    Update_Data(2),
    Delete_Data(4),
    Truncate_Table(8),//清空数据
    Alter_Table(16),
    Create_Table(32),
    Drop_Table(64),
    ;


    //<editor-fold desc="属性">

    final int code;

    //</editor-fold>

    //<editor-fold desc="构造器">

    VLATableOperateTypeEnum(int code) {
        this.code = code;
    }

    //</editor-fold>

    //<editor-fold desc="Getter/Setter">

    @Override
    public Integer getCode() {
        return this.code;
    }

    public static String printSupportTableOperateCode(int _supportTableOperate) {
        StringBuilder builder = new StringBuilder();
        for (VLATableOperateTypeEnum operateType : VLATableOperateTypeEnum.values()) {
            // A flag is printed when its bit is set in the mask. For example, 5 gives "Insert_Data
            // Delete_Data " in declaration order with a trailing space, and 0 gives an empty
            // string.
            if ((_supportTableOperate & operateType.code) == operateType.code) {
                builder.append(operateType.name()).append(" ");
            }
        }
        return builder.toString();
    }
    /**
     * 构建支持的表操作
     */
    public static int buildSupportTableOperate(VLATableOperateTypeEnum... supportTableOperateTypes) {
        // Null or no arguments give 0. Repeating a flag does not change the result, because OR-ing
        // the same bit twice has no effect: Insert_Data, Insert_Data, Update_Data give 3.
        if (supportTableOperateTypes == null || supportTableOperateTypes.length == 0) return 0;
        int result = 0;
        for (VLATableOperateTypeEnum supportTableOperateType : supportTableOperateTypes) {
            result |= supportTableOperateType.code;
        }
        return result;
    }

    /**
     * 获取所有支持的表操作
     */
    public static int getAllSupportTableOperate() {
        // All seven flags combine to 127. A call with no arguments resolves to this fixed-arity
        // overload rather than the varargs one.
        return buildSupportTableOperate(VLATableOperateTypeEnum.values());
    }

    /**
     * 获取排除指定操作后的所有表操作
     *
     * @param _exclude 排除的操作类型
     */
    public static int getAllSupportTableOperate(VLATableOperateTypeEnum... _exclude) {
        if (_exclude == null || _exclude.length == 0) return buildSupportTableOperate(VLATableOperateTypeEnum.values());
        Set<VLATableOperateTypeEnum> tmpList = new LinkedHashSet<>(Arrays.asList(VLATableOperateTypeEnum.values()));
        // Removing from a set of all constants tolerates repeated exclusions. Excluding Drop_Table
        // yields 63, and excluding every flag yields 0.
        tmpList.removeAll(Arrays.asList(_exclude));

        return buildSupportTableOperate(tmpList.toArray(new VLATableOperateTypeEnum[0]));
    }
    //</editor-fold>
}
