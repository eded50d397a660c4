/*
 * Takes ClosePeriodLockService's exclusive lease on the org and book type of each bill. Leases it
 * gets go to the caller's shareLockResults for release, and bills whose lease is held get an
 * error.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfoAccessor;
import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.operation.closeperiod.lock.ClosePeriodLockService;

/**
 * 账簿锁（与凭证操作共用）：结账独占各账簿的锁，拿到的锁记入 shareLockResults，
 * 由结账服务在 release 时释放；锁被占用的账簿报错。
 */
public class ClosePeriodShareLockValidator extends AbstractClosePeriodValidator {

    private final List<ShareLockResult> shareLockResults;

    public ClosePeriodShareLockValidator(List<ShareLockResult> shareLockResults) {
        this.shareLockResults = shareLockResults;
    }

    @Override
    public void doValidate() {
        BookRegisterInfo register = getBookRegisterInfo();
        BookRegisterInfoAccessor accessor = new BookRegisterInfoAccessor(register);
        for (ExtendedDataEntity bill : getDataEntities()) {
            // false requests the exclusive kind, which is refused while any lease, shared ones
            // included, is live; the 600-second lease lapses ten minutes later if never closed.
            ShareLockResult lock = ClosePeriodLockService.requireLock(register.getBizApp(),
                    accessor.getCloseOrgId(bill.getDataEntity()), accessor.getCloseBookTypeId(bill.getDataEntity()),
                    false, 600L);
            if (lock.isLocked()) {
                // Only granted results are kept, since a refused one has nothing to release.
                shareLockResults.add(lock);
            } else {
                addErrorMessage(bill, ResManager.loadKDString("当前“账簿”正在“结账”、“反结账”或操作凭证中，请稍后再试。",
                        "ClosePeriodShareLockValidator_0", "bos-ext-fi"));
            }
        }
    }
}
