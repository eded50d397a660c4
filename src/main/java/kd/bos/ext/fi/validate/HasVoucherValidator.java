/*
 * Collects the ids of the bills under operation and asks DapBuildVoucherCommonUtil which of them
 * have vouchers for this entity. It then adds an error message to each of those bills.
 */
package kd.bos.ext.fi.validate;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;

/**
 * Refuses the operation on every bill that has a voucher generated from it.
 */
public class HasVoucherValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = getDataEntities();
        // A set, so a bill that appears twice is queried once; both entries still get the message
        // below.
        Set<Long> billIds = Arrays.stream(entities).map(e -> e.getDataEntity().getLong("id")).collect(Collectors.toSet());
        // With no ids there is no query.
        if (billIds.isEmpty()) {
            return;
        }
        // Copied into a HashSet, so each contains check is a hash lookup whatever collection the
        // query returns.
        Collection<Long> billIdsWithVoucher = new HashSet<>(DapBuildVoucherCommonUtil.queryHasVoucherBillId(getEntityKey(), billIds));
        for (ExtendedDataEntity entity : entities) {
            if (billIdsWithVoucher.contains(entity.getDataEntity().getLong("id"))) {
                addErrorMessage(entity, ResManager.loadKDString("已生成凭证的单据不能执行此操作。", "HasVoucherValidator_0", "bos-ext-fi"));
            }
        }
    }
}
