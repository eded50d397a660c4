/*
 * Holds the organization ids and book type ids for a recalculation log request as two primitive
 * arrays, kept by reference, with a readable toString for logging.
 */
package kd.bos.ext.fi.gl.mservice.param;

import java.io.Serializable;
import java.util.Arrays;

/**
 * @description RecalLogParam参数类
 */
public class RecalLogParam implements Serializable {

    private static final long serialVersionUID = -1L;
    /**
     * 组织id
     */
    private long[] orgIds;
    /**
     * 帐簿类型Id
     */
    private long[] bookTypeIds;

    public RecalLogParam() {
    }

    public RecalLogParam(long[] orgIds, long[] bookTypeIds) {
        this.orgIds = orgIds;
        this.bookTypeIds = bookTypeIds;
    }

    public long[] getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(long[] orgIds) {
        this.orgIds = orgIds;
    }

    public long[] getBookTypeIds() {
        return bookTypeIds;
    }

    public void setBookTypeIds(long[] bookTypeIds) {
        this.bookTypeIds = bookTypeIds;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each array's elements in order, for example orgIds=[1, 2], and
        // prints null for an array that was never set.
        return "RecalLogParam{" +
                "orgIds=" + Arrays.toString(orgIds) +
                ", bookTypeIds=" + Arrays.toString(bookTypeIds) +
                '}';
    }
}
