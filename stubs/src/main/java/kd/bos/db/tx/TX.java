// Stand-in for the host platform: transaction scopes on the in-memory H2 database (one JDBC connection per
// new transaction, bound to the thread until closed).
package kd.bos.db.tx;

import standin.Db;

public class TX {

    public static TXHandle requiresNew() {
        return requiresNew("");
    }

    public static TXHandle requiresNew(String name) {
        return Db.beginTx(new TXHandle(name, Db.newTxConnection(), null));
    }

    public static TXHandle required() {
        return required("");
    }

    public static TXHandle required(String name) {
        TXHandle current = Db.currentTx();
        if (current != null && current.getConnection() != null) {
            return Db.beginTx(new TXHandle(name, null, current));
        }
        return requiresNew(name);
    }

    public static TXHandle notSupported() {
        return notSupported("");
    }

    public static TXHandle notSupported(String name) {
        return Db.beginTx(new TXHandle(name, null, null));
    }
}
