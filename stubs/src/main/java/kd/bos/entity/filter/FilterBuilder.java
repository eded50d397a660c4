// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

/**
 * Turns a saved filter (FilterCondition) of an entity into a QFilter: each row becomes "field
 * operator value", joined to the rows before it in order by its logic. A field the entity does not
 * have is an error.
 */
public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private FilterObject filterObject;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    public void setTimeService(TimeService timeService) {
    }

    public void buildFilter(boolean checkEmpty) {
        QFilter filter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String field = row.getFieldName();
            if (!entityType.getAllFields().containsKey(field.split("\\.")[0])) {
                throw new KDBizException("Entity " + entityType.getName() + " has no field " + field + " to filter on");
            }
            String cp = row.getCompareType();
            List<Object> values = row.getValue();
            Object value = cp.toLowerCase().endsWith("in") ? values : values == null || values.isEmpty() ? null : values.get(0);
            QFilter next = new QFilter(field, cp, value);
            filter = filter == null ? next : "or".equalsIgnoreCase(row.getLogic()) ? filter.or(next) : filter.and(next);
        }
        filterObject = new FilterObject(filter);
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }
}
