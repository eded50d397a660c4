// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.cache;

/** Settings of a local memory cache: the most entries it keeps and their lifetime in seconds. */
public class CacheConfigInfo {
    private int maxItemSize;
    private int timeout;

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    int getMaxItemSize() {
        return maxItemSize;
    }

    int getTimeout() {
        return timeout;
    }
}
