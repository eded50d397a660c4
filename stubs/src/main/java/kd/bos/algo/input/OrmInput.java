// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** The rows of an entity query, read through ORM when Algo.createDataSet reads this input. */
public class OrmInput implements Input {
    private final String algoKey;
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    @Override
    public DataSet read() {
        return ORM.create().queryDataSet(algoKey, entityName, selectFields, filters);
    }
}
