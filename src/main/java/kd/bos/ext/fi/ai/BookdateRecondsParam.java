/*
 * Carries a bookdate request as a serializable bean: the operation plus either a list of ids or a
 * map of values, each null until its setter runs.
 */
package kd.bos.ext.fi.ai;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * What the bookdate service is asked to do with the bookdate records of bills: the operation, and
 * the records concerned (by id in the list, or in a map).
 */
public class BookdateRecondsParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private VoucherOperation operation;
    private Map<String, Object> map;
    private List<Long> list;

    public VoucherOperation getOperation() {
        return operation;
    }

    public void setOperation(VoucherOperation operation) {
        this.operation = operation;
    }

    public Map<String, Object> getMap() {
        return map;
    }

    public void setMap(Map<String, Object> map) {
        // Stores the caller's map itself, not a copy, so later changes to it show through getMap.
        this.map = map;
    }

    public List<Long> getList() {
        return list;
    }

    public void setList(List<Long> list) {
        this.list = list;
    }
}
