// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.servicehelper;

import java.util.UUID;

import kd.bos.db.DB;

/** New ids: long ids from DB's sequence, string ids random. */
public class DBServiceHelper {
    public static long[] genLongIds(String tableName, int count) {
        return DB.genLongIds(tableName, count);
    }

    /** A new id text, unique across calls (a random UUID without dashes). */
    public static String genStringId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
