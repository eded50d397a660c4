/*
 * Stops the close-period operation outright by throwing a business exception, not by adding a
 * per-record error, whenever the license service reports that the "PRO" group is in its license
 * verification time.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * License校验：PRO分组处于许可校验时间内时不允许使用功能。
 *
 */
public class ClosePeriodLicenseValidator extends AbstractClosePeriodValidator {


    @Override
    public void doValidate() {
        boolean licenseVerificationTime = LicenseServiceHelper.isLicenseVerificationTime("PRO");
        if (licenseVerificationTime) {
            throw new KDBizException(ResManager.loadKDString("没有财务+供应链+制造分组许可，请联系管理员。", "ClosePeriodLicenseValidator_0", "bos-ext-fi"));
        }
    }
}
