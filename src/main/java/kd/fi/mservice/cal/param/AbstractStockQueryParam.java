/*
 * Holds the query criteria shared by the inventory summary and stock-age report parameters:
 * calculation organization, cost account, material IDs, display and sum key columns, and a
 * zero-row flag. It is Serializable so its subclasses can be passed as arguments to the remote
 * report queries.
 */
package kd.fi.mservice.cal.param;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractStockQueryParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long calorgId;

    private Long costaccountId;


    public AbstractStockQueryParam() {
    }

    /**
     * The sets start empty rather than null, so the getters return a usable set until a setter
     * replaces it.
     */
    private Set<Long> materialIdSet = new HashSet<>();

    private Set<String> showkeycols = new HashSet<String>();
    private Set<String> sumkeycols = new HashSet<String>();

    /**
     * Defaults to false when never set.
     */
    private boolean noShowZero;

    public Set<Long> getMaterialIdSet() {
        return materialIdSet;
    }

    public void setMaterialIdSet(Set<Long> materialIdSet) {
        // Setters store the given reference, so later changes made by the caller show up here, and
        // a null argument is kept as null.
        this.materialIdSet = materialIdSet;
    }

    public Set<String> getShowkeycols() {
        return showkeycols;
    }

    public void setShowkeycols(Set<String> showkeycols) {
        this.showkeycols = showkeycols;
    }

    public Set<String> getSumkeycols() {
        return sumkeycols;
    }

    public void setSumkeycols(Set<String> sumkeycols) {
        this.sumkeycols = sumkeycols;
    }

    public boolean isNoShowZero() {
        return noShowZero;
    }

    public void setNoShowZero(boolean noShowZero) {
        this.noShowZero = noShowZero;
    }

    public Long getCalorgId() {
        return calorgId;
    }

    public void setCalorgId(Long calorgId) {
        this.calorgId = calorgId;
    }

    public Long getCostaccountId() {
        return costaccountId;
    }

    public void setCostaccountId(Long costaccountId) {
        this.costaccountId = costaccountId;
    }
}
