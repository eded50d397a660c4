/*
 * Decides which fixed-asset bills may not have their voucher deleted. It reads the bills' main
 * org, the current period begin date of each org's asset book and each voucher's booked date. It
 * then records a message for every bill whose voucher was booked before that begin date.
 */
package kd.fi.fa.formplugin.dap;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Voucher date control of the fixed-asset bills: a voucher booked before the current period of
 * its bill's org in the asset book is in a closed period and may not be deleted.
 */
public class AccDateValidateUtil {

    private AccDateValidateUtil() {
    }

    /**
     * Adds to result, for each bill whose voucher lies in a closed period, the bill id and the
     * reason. Bills whose org has no asset book, or whose voucher or period has no date, pass.
     *
     * @param billToVch bill id to the id of its voucher
     */
    public static void validateAccDateDelete(String billType, Map<Long, Long> billToVch, Map<Long, String> result) {
        // The main org property name comes from the bill type's metadata and is used to build the
        // field paths below.
        String mainOrg = EntityMetadataCache.getDataEntityType(billType).getMainOrg();
        // An empty map, or a bill type without a main org, adds nothing to result.
        if (billToVch.isEmpty() || StringUtils.isBlank(mainOrg)) {
            return;
        }
        // When rows repeat an id, the first row is kept, so each bill maps to one row.
        Map<Long, DynamicObject> bills = QueryServiceHelper.query(billType, "id," + mainOrg + ".id," + mainOrg + ".name",
                new QFilter[]{new QFilter("id", "in", billToVch.keySet())}).stream()
                .collect(Collectors.toMap(v -> v.getLong("id"), v -> v, (a, b) -> a));
        Set<Long> orgIds = bills.values().stream().map(v -> v.getLong(mainOrg + ".id")).collect(Collectors.toSet());
        Map<Long, Date> orgToBegin = new HashMap<>(orgIds.size());
        for (DynamicObject book : QueryServiceHelper.query("fa_assetbook", "org.id,curperiod.begindate",
                new QFilter[]{new QFilter("org", "in", orgIds)})) {
            // putIfAbsent keeps the first non-null begin date seen for an org, because a null
            // value counts as absent; among several books of one org, the row order decides which
            // one wins.
            orgToBegin.putIfAbsent(book.getLong("org.id"), book.getDate("curperiod.begindate"));
        }
        Map<Long, DynamicObject> vouchers = QueryServiceHelper.query("gl_voucher", "id,bookeddate,period.name",
                new QFilter[]{new QFilter("id", "in", billToVch.values())}).stream()
                .collect(Collectors.toMap(v -> v.getLong("id"), v -> v, (a, b) -> a));
        for (Map.Entry<Long, Long> entry : billToVch.entrySet()) {
            DynamicObject bill = bills.get(entry.getKey());
            DynamicObject voucher = vouchers.get(entry.getValue());
            // A bill or voucher that no longer exists is skipped without a message.
            if (bill == null || voucher == null) {
                continue;
            }
            Date begin = orgToBegin.get(bill.getLong(mainOrg + ".id"));
            Date booked = voucher.getDate("bookeddate");
            // Example: the org's current period begins on the first of a month and the voucher was
            // booked the day before, so before() is true and the bill is refused; a voucher booked
            // on the begin day itself passes.
            if (begin != null && booked != null && booked.before(begin)) {
                // Result is keyed by bill id, so an entry the caller already put there for this
                // bill is overwritten.
                result.put(entry.getKey(), String.format(ResManager.loadKDString("组织：%1$s，资产%2$s已经结账，不允许直接删除凭证。",
                        "AccDateValidateUtil_0", "fi-fa-formplugin"), bill.getString(mainOrg + ".name"), voucher.getString("period.name")));
            }
        }
    }
}
