// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

/**
 * Sharding hints for the statements run while the context is set. The one database here is not
 * sharded, so a context only has to open and close.
 */
public class ShardingHintContext implements AutoCloseable {
    private ShardingHintContext() {
    }

    public static ShardingHintContext create(String table, ShardingHintCondition[] conditions) {
        return new ShardingHintContext();
    }

    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        ShardingHintContext context = new ShardingHintContext();
        context.set();
        return context;
    }

    public void set() {
    }

    public ShardingHintContext prepareShardingIndex() {
        return this;
    }

    @Override
    public void close() {
    }

    /** One condition of a context made with create. */
    public static class ShardingHintCondition {
        private final String field;
        private final FilterType filterType;
        private final Object value;

        public ShardingHintCondition(String field, FilterType filterType, Object value) {
            this.field = field;
            this.filterType = filterType;
            this.value = value;
        }

        @Override
        public String toString() {
            return field + " " + filterType + " " + value;
        }
    }
}
