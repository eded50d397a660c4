/*
 * Collects bill and voucher id pairs in the order they are added and lets callers walk them with a
 * for-each loop. Both the holder and each pair are Serializable, so the whole collection can be
 * serialized as one object.
 */
package kd.bos.ext.fi.ai.v2.fah.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The links between bills and the vouchers generated from them, one relation per bill and
 * voucher.
 */
public class BillToVchRelationDto implements Iterable<BillToVchRelationDto.BillToVoucherRelation>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * This is a list, not a set: adding the same bill and voucher twice gives two relations, and
     * null ids are accepted as given.
     */
    private final List<BillToVoucherRelation> relations = new ArrayList<>();

    public void add(Long billId, Long voucherId) {
        relations.add(new BillToVoucherRelation(billId, voucherId));
    }

    @Override
    public Iterator<BillToVoucherRelation> iterator() {
        // The iterator comes straight from the backing list, so its remove() deletes relations
        // from this object, and calling add while iterating makes the next step of the loop fail
        // fast.
        return relations.iterator();
    }

    /** One bill and one voucher generated from it. */
    public static class BillToVoucherRelation implements Serializable {
        private static final long serialVersionUID = 1L;

        private final Long billId;
        private final Long voucherId;

        /**
         * Neither id is checked here, so either may be null.
         */
        public BillToVoucherRelation(Long billId, Long voucherId) {
            this.billId = billId;
            this.voucherId = voucherId;
        }

        public Long getBillId() {
            return billId;
        }

        public Long getVoucherId() {
            return voucherId;
        }
    }
}
