/*
 * Buffers one validator's check results and, on close, appends them to the distributed cache under
 * the caller's closeCacheKey. It is used in try-with-resources, so the write also happens when
 * validation throws.
 */
package kd.bos.ext.fi.operation.closeperiod.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 收集一次结账中各账簿的检查结果，close 时写入操作参数 closeCacheKey 指定的缓存
 * （未指定缓存键时不保存）。
 */
public class ClosePeriodResultCollector implements AutoCloseable {

    private static final Log LOG = LogFactory.getLog(ClosePeriodResultCollector.class);

    private final String cacheKey;
    private final String closeEventId;
    private final List<CloseCheckItemResult> results = new ArrayList<>();

    public ClosePeriodResultCollector(OperateOption option, String closeEventId) {
        this.cacheKey = option.getVariableValue("closeCacheKey", "");
        this.closeEventId = closeEventId;
    }

    /** Records the result as one of the book of that org and book type. */
    public void collect(long orgId, long bookTypeId, CloseCheckItemResult result) {
        // Stamps the passed result itself, so the caller's object now carries this book.
        result.setOrgId(orgId);
        result.setBookTypeId(bookTypeId);
        results.add(result);
    }

    @Override
    public void close() {
        LOG.info("close event {}: {} check results for cache key {}.", closeEventId, results.size(), cacheKey);
        // Skips the cache call for an empty batch or when no key was given.
        if (!results.isEmpty() && StringUtils.isNotEmpty(cacheKey)) {
            ClosePeriodResultServiceHelper.addResults(cacheKey, results);
        }
        // Clearing means a second close logs zero and appends nothing again.
        results.clear();
    }
}
