/*
 * A mutable holder that is filled while detail rows are grouped and then carried by each
 * PlanRowData. The index list is handed out live, so rows can be appended as they join the group.
 * The dimension map keeps insertion order, so the values stay in the order they were added. The
 * totals stay null until they are set.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A group of detail rows with equal values in every split dimension: the rows' indexes, the
 * dimension values and the rows' summed amounts.
 */
public class DetailGroupData {
    private int splitDimensionId;
    /**
     * Null until setDetailEntryIndexs is called.
     */
    private List<Integer> detailEntryIndexs;
    /**
     * A LinkedHashMap, so iteration follows the order in which the dimensions were put in.
     */
    private Map<String, Object> dimensionMap = new LinkedHashMap<>();
    private BigDecimal priceTaxTotal;
    private BigDecimal priceTaxTotalLocal;

    public int getSplitDimensionId() {
        return splitDimensionId;
    }

    public void setSplitDimensionId(int splitDimensionId) {
        this.splitDimensionId = splitDimensionId;
    }

    /** The list itself, so that rows can be added to it. */
    public List<Integer> getDetailEntryIndexs() {
        return detailEntryIndexs;
    }

    public void setDetailEntryIndexs(List<Integer> detailEntryIndexs) {
        this.detailEntryIndexs = detailEntryIndexs;
    }

    /** The dimension values by dimension key. */
    public Map<String, Object> getDimensionMap() {
        return dimensionMap;
    }

    public void setDimensionMap(Map<String, Object> dimensionMap) {
        this.dimensionMap = dimensionMap;
    }

    /** Copies the values: the caller may reuse the list. */
    public void setDimensionMap(List<DimensionValue> dimensionValues) {
        // A key that appears twice keeps its last value but its first position; an empty list
        // gives an empty map.
        Map<String, Object> map = new LinkedHashMap<>();
        for (DimensionValue value : dimensionValues) {
            map.put(value.getDimensionKey(), value.getDimensionValue());
        }
        this.dimensionMap = map;
    }

    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    public void setPriceTaxTotal(BigDecimal priceTaxTotal) {
        this.priceTaxTotal = priceTaxTotal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }

    public void setPriceTaxTotalLocal(BigDecimal priceTaxTotalLocal) {
        this.priceTaxTotalLocal = priceTaxTotalLocal;
    }
}
