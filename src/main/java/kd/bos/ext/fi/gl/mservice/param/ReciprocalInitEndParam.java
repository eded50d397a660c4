/*
 * Identifies one book and account table pair for reverse calculation of opening and closing
 * amounts, with a flag for whether the closing side is also needed. Equality is by value over all
 * three fields.
 */
package kd.bos.ext.fi.gl.mservice.param;

import java.io.Serializable;
import java.util.Objects;

/**
* 事项反算期初期末参数
*/
public class ReciprocalInitEndParam implements Serializable {

    /**
     * 账簿id
     */
    private long bookId;
    /**
     * 科目表id
     */
    private long accountTableId;
    /**
     * 是否需要期末反算
     */
    private boolean needEndInit;

    public ReciprocalInitEndParam(long bookId, long accountTableId, boolean needEndInit) {

        this.bookId = bookId;
        this.accountTableId = accountTableId;
        this.needEndInit = needEndInit;
    }

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public boolean isNeedEndInit() {
        return needEndInit;
    }

    public void setNeedEndInit(boolean needEndInit) {
        this.needEndInit = needEndInit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because exact classes are compared, an instance of a subclass never equals an instance
        // of this class, even with the same three values.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReciprocalInitEndParam that = (ReciprocalInitEndParam) o;
        return bookId == that.bookId &&
                accountTableId == that.accountTableId &&
                needEndInit == that.needEndInit;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects give equal hashes.
        // Since setters can change those fields, an instance must not be changed while it is held
        // in a hash set or used as a map key.
        return Objects.hash( bookId, accountTableId, needEndInit);
    }
}
