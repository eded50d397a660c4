/*
 * Checks whether deleting a set of bills of one type would leave vouchers half covered, by finding
 * every other bill that shares a voucher with them. check queries the vouchers of the deleted ids,
 * then the bills on those vouchers, and each bill not already known goes into missBillMap and into
 * a work map. queryDataRecursion repeats the same voucher-then-bill step on that work map for a
 * bounded number of rounds. currBillMap gathers every bill seen so far and voucherIds every
 * voucher seen, so each round follows only new ones. After check, getMissBillMap returns the bills
 * found and getCompleteIds hands them to the DAO.
 */
package kd.bos.ext.fi.fah.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.ext.fi.ai.v2.fah.dao.FahVoucherDao;

/**
 * 根据单据查询凭证，再根据凭证查询其他单据来确保单据的完整性。
 * 查询出的凭证关联的业务单据若不在当前单据列表中，则按增量方式继续查凭证及业务单据，直到没有新的单据或达到最大查询次数
 */
public class FahVoucherCompleteDto {
    /** 待删除的单据ID **/
    private final Set<Long> deleteIds;
    /** 删除单据的单据类型 **/
    private final String billType;
    /** 删除的单据查询其他凭证，而没有在deleteIds中的单据，
     * 查到这里来确保没有记录漏查的单据
     */
    private Map<String, List<Long>> missBillMap = new HashMap<>();

    /**
     *
     * @param deleteIds 根据这个单据号查询所有的凭证id，再根据凭证id查出其他缺失的单据id
     * @param billType 删除单据的单据类型
     */
    public FahVoucherCompleteDto(Set<Long> deleteIds, String billType) {
        this.deleteIds = deleteIds;
        this.billType = billType;
    }

    /**
     * Returns true when no voucher is found, or when no bill outside deleteIds was reached.
     * Example: deleting type A ids {1,2}, whose voucher also links A:[1,2,3] and B:[7], leaves
     * A:[3] and B:[7] in missBillMap, so it returns false.
     */
    public Boolean check() {
        //首次应该查出的所有凭证ID，和需要扫描的单据
        List<Long> voucherIds = FahVoucherDao.queryVoucherId(billType, deleteIds);
        if (voucherIds.isEmpty()) {
            return Boolean.TRUE;
        }
        //根据所有的凭证id，查出所有的单据的所有id
        Map<String, List<Long>> billMap = FahVoucherDao.queryBillIds(voucherIds);
        // 待递归查询的字典
        Map<String, List<Long>> incrementBillMap = new HashMap<>();
        // 当前业务单据字典      相当于应删除单据数量 + 总共应查凭证数量中包含的单据总数
        Map<String, List<Long>> currBillMap = new HashMap<>();
        // 先放应删除的业务单据信息
        currBillMap.put(billType, new ArrayList<>(deleteIds));

        for (Map.Entry<String, List<Long>> entries : billMap.entrySet()) {
            String key = entries.getKey();
            // 当前凭证关联的单据
            List<Long> value = entries.getValue();
            //若当前业务单据字典已经存在了value则移除
            if (currBillMap.containsKey(key)) {
                // Removes already known ids from the DAO's list in place, so that same list then
                // holds only new ids and is shared with the work map.
                value.removeAll(currBillMap.get(key));
            }
            if (!value.isEmpty()) {
                // 放入到遗漏单据列表准备返回
                missBillMap.computeIfAbsent(key, v -> new ArrayList<>()).addAll(value);
                // 放入待递归查询字典
                incrementBillMap.put(key, value);
                // 放入当前所有业务单据字典
                currBillMap.computeIfAbsent(key, v -> new ArrayList<>()).addAll(value);
            }
        }
        // Skipped when nothing new was found, since there is nothing further to follow.
        if (!incrementBillMap.isEmpty()) {
            // 进入递归逻辑，查找所有的单据、凭证的依赖关系，最大查询次数默认5
            queryDataRecursion(incrementBillMap, currBillMap, voucherIds, 5);
        }

        return missBillMap.isEmpty();
    }

    /**
     * Each call runs one round: for each bill type in the work map it finds that type's vouchers,
     * drops those already in voucherIds, loads their bills and keeps only ids not in currBillMap.
     * Starting from 5, rounds run with 5, 4, 3, 2 and 1, and the call with 0 returns at once, so
     * at most five rounds follow the first query; ids that would need a sixth round are not
     * reported.
     */
    private void queryDataRecursion(Map<String, List<Long>> incrementBillMap, Map<String, List<Long>> currBillMap,
                                    List<Long> voucherIds, int remainingRounds) {
        if (remainingRounds <= 0) {
            return;
        }
        Map<String, List<Long>> nextIncrementBillMap = new HashMap<>();
        for (Map.Entry<String, List<Long>> entries : incrementBillMap.entrySet()) {
            String key = entries.getKey();
            // 当前待查询业务单据
            List<Long> value = entries.getValue();
            // 查询该单据的凭证范围
            List<Long> newVchIds = FahVoucherDao.queryVoucherId(key, new HashSet<>(value));
            // 移除已查询过的凭证
            newVchIds.removeAll(voucherIds);
            if (!newVchIds.isEmpty()) {
                // 查询此凭证所对应的业务单据
                Map<String, List<Long>> billMapData = FahVoucherDao.queryBillIds(newVchIds);
                for (Map.Entry<String, List<Long>> billEntry : billMapData.entrySet()) {
                    String billKey = billEntry.getKey();
                    // 当前凭证对应的业务单据
                    List<Long> billValue = billEntry.getValue();

                    //如果当前业务单据包含此次的查询结果中，则移除，防止重复遗漏
                    if (currBillMap.containsKey(billKey)) {
                        billValue.removeAll(currBillMap.get(billKey));
                    }
                    if (!billValue.isEmpty()) {
                        // 放入到遗漏单据列表准备返回
                        missBillMap.computeIfAbsent(billKey, v -> new ArrayList<>()).addAll(billValue);
                        // 放入待递归查询字典
                        nextIncrementBillMap.put(billKey, billValue);
                        // 放入当前所有业务单据字典
                        currBillMap.computeIfAbsent(billKey, v -> new ArrayList<>()).addAll(billValue);
                    }
                }
                // Recorded after their bills are handled, so later bill types in this round and
                // later rounds skip these vouchers.
                voucherIds.addAll(newVchIds);
            }
        }

        // The recursion ends early once a round turns up no new bill.
        if (!nextIncrementBillMap.isEmpty()) {
            // 还有待查业务单据
            --remainingRounds;
            queryDataRecursion(nextIncrementBillMap, currBillMap, voucherIds, remainingRounds);
        }
    }

    /**
     * Iterates over a copy while replacing each list in missBillMap with a deduplicated one that
     * keeps first-seen order. The map returned is the field itself, so changes the caller makes
     * carry into later calls.
     */
    public Map<String, List<Long>> getMissBillMap() {
        Map<String, List<Long>> newMap = new HashMap<>(missBillMap);
        for (Map.Entry<String, List<Long>> entry : newMap.entrySet()) {
            // 去掉重复值
            List<Long> ids = entry.getValue();
            List<Long> distinctIds = ids.stream().distinct().collect(Collectors.toList());
            missBillMap.put(entry.getKey(), distinctIds);
        }
        return missBillMap;
    }

    /**
     * Uses missBillMap as it stands, so it reflects the search only if check ran first.
     */
    public List<Long> getCompleteIds() {
        return FahVoucherDao.queryCompleteBillIds(missBillMap, billType);
    }

    public void setMissBillMap(Map<String, List<Long>> missBillMap) {
        this.missBillMap = missBillMap;
    }
}
