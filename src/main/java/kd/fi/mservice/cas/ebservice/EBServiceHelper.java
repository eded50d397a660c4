/*
 * Sends a bank bill status sync request to the fi/cas bank-enterprise service and decodes its
 * reply. The request goes as two arguments, the entity type read from the DTO and the whole DTO as
 * a JSON string. The reply is read as a JSON string and parsed into SyncStatusResult.
 */
package kd.fi.mservice.cas.ebservice;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.mservice.cas.ebservice.dto.SyncStatusInfo;
import kd.fi.mservice.cas.ebservice.dto.SyncStatusResult;
import kd.sdk.annotation.SdkService;

@SdkService(name = "出纳银企服务")
public class EBServiceHelper {

    public static final String EB_SERVICE = "casEbService";

    public static final String SYNC_BANK_BILL_STATUS = "syncBankBillStatus";

    /**
     * 同步银行回单状态
     *
     * @param syncInfo 业务信息
     * @return 同步结果
     */
    public static SyncStatusResult syncBankBillStatus(SyncStatusInfo syncInfo) {
        // syncInfo must not be null, because getEntityType is called on it before dispatch.
        String synResult = (String) DispatchServiceHelper.invokeBizService("fi", "cas", EB_SERVICE, SYNC_BANK_BILL_STATUS,
                new Object[]{syncInfo.getEntityType(), SerializationUtils.toJsonString(syncInfo)});
        // A reply that is not a String fails at the cast above, before parsing.
        return SerializationUtils.fromJsonString(synResult, SyncStatusResult.class);
    }
}
