/*
 * Takes a data mutex on each bill before closing. It builds one request per bill and asks for all
 * of them at once. Ids it gets go to the caller's lockedDataList for later release, and the
 * remaining bills get an error.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.mutex.DataMutex;

/**
 * 结账互斥锁：每个账簿一把锁（组 “应用_closeperiod”），拿到的账簿 id 记入 lockedDataList，
 * 由结账服务在 release 时释放；已被锁定的账簿报错。
 */
public class ClosePeriodLockValidator extends AbstractClosePeriodValidator {

    private final List<String> lockedDataList;

    public ClosePeriodLockValidator(List<String> lockedDataList) {
        this.lockedDataList = lockedDataList;
    }

    @Override
    public void doValidate() {
        BookRegisterInfo register = getBookRegisterInfo();
        List<Map<String, Object>> requests = new ArrayList<>(getDataEntities().length);
        for (ExtendedDataEntity bill : getDataEntities()) {
            // The bill's primary key stands for the book and is used as both the mutex object id
            // and number.
            String bookId = String.valueOf(bill.getBillPkId());
            Map<String, Object> request = new HashMap<>(8);
            request.put("dataObjId", bookId);
            request.put("dataObjNumber", bookId);
            // The group, close entity and operation key come from the register, so each app's
            // close locks form their own group.
            request.put("groupId", register.getBizApp() + "_closeperiod");
            request.put("entityKey", register.getCloseEntityOfCloseOp());
            request.put("operationKey", register.getCloseOperationKey());
            requests.add(request);
        }
        Map<String, Boolean> locked;
        try (DataMutex dataMutex = DataMutex.create()) {
            locked = dataMutex.batchRequire(requests);
        } catch (IOException e) {
            // An IOException from the mutex becomes a business exception carrying its message,
            // failing the whole validation.
            throw new KDBizException(e.getMessage());
        }
        for (ExtendedDataEntity bill : getDataEntities()) {
            String bookId = String.valueOf(bill.getBillPkId());
            // A missing or false entry both count as not locked.
            if (Boolean.TRUE.equals(locked.get(bookId))) {
                lockedDataList.add(bookId);
            } else {
                addErrorMessage(bill, ResManager.loadKDString("当前“账簿”正在“结账”、“反结账”或操作凭证中，请稍后再试。",
                        "ClosePeriodLockValidator_0", "bos-ext-fi"));
            }
        }
    }
}
