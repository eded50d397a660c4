/*
 * In-process lease table guarding books. requireLock drops expired leases for the key and grants a
 * shared or exclusive lease if it is compatible. It returns a ShareLockResult whose close removes
 * that lease.
 */
package kd.bos.ext.fi.operation.closeperiod.lock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.lock.ShareLockResult;

/**
 * 账簿锁：按应用、组织、账簿类型加锁，与凭证操作共用。共享锁可同时被多方持有，独占锁（结账、反结账）
 * 只能由一方持有且排斥共享锁。锁在租期后自动失效，未释放的锁不会一直占用。
 */
public class ClosePeriodLockService {

    private static final Map<String, List<Lease>> LEASES = new HashMap<>();

    /**
     * @param shared       true for a shared lock, false for an exclusive one
     * @param leaseSeconds how long the lock is held at most
     */
    public static ShareLockResult requireLock(String bizApp, long orgId, long bookTypeId, boolean shared,
            long leaseSeconds) {
        // For example, app gl, org 100 and book type 5 give the key gl_closeperiod_100_5.
        String key = String.format("%s_closeperiod_%s_%s", bizApp, orgId, bookTypeId);
        long now = System.currentTimeMillis();
        synchronized (LEASES) {
            List<Lease> leases = LEASES.computeIfAbsent(key, k -> new ArrayList<>());
            leases.removeIf(lease -> lease.until <= now);
            // With two live shared leases, a shared request is granted and an exclusive one
            // refused; an empty list grants either.
            boolean free = leases.isEmpty() || shared && leases.stream().allMatch(lease -> lease.shared);
            if (!free) {
                return new ShareLockResult(key, false, null);
            }
            Lease lease = new Lease(shared, now + leaseSeconds * 1000L);
            leases.add(lease);
            return new ShareLockResult(key, true, () -> {
                // Lists are only touched under the LEASES monitor, so release takes it too;
                // removal is by identity, since Lease has no equals.
                synchronized (LEASES) {
                    leases.remove(lease);
                }
            });
        }
    }

    private static final class Lease {
        private final boolean shared;
        private final long until;

        private Lease(boolean shared, long until) {
            this.shared = shared;
            this.until = until;
        }
    }
}
