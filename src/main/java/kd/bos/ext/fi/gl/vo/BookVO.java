/*
 * Immutable snapshot of a book: its id, org, book type and current period, all set once by the
 * constructor.
 */
package kd.bos.ext.fi.gl.vo;

import java.io.Serializable;

/**
 * 账簿：一个组织、一个账簿类型（应用没有账簿类型时为 0）的当前期间。
 */
public class BookVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final long orgId;
    private final long bookTypeId;
    /**
     * Boxed, unlike the other ids, so it can be null when the book has no current period.
     */
    private final Long curPeriodId;

    public BookVO(long id, long orgId, long bookTypeId, Long curPeriodId) {
        this.id = id;
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.curPeriodId = curPeriodId;
    }

    public long getId() {
        return id;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    /** Null or 0 when the book has no current period. */
    public Long getCurPeriodId() {
        return curPeriodId;
    }

    @Override
    public String toString() {
        // Lists all four fields, printing an absent current period as null.
        return "BookVO{id=" + id + ", orgId=" + orgId + ", bookTypeId=" + bookTypeId + ", curPeriodId=" + curPeriodId + "}";
    }
}
