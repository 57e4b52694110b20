// Stand-in for the host platform: ids for new rows, from the one id sequence of kd.bos.db.DB.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genLongIds(String tableName, int count) {
        return DB.genLongIds(tableName, count);
    }
}
