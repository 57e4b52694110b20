// Stand-in for the host platform: an open transaction scope; close() commits, or rolls back after markRollback().
package kd.bos.db.tx;

import java.sql.Connection;

import standin.Db;

public class TXHandle implements AutoCloseable {
    private final String name;
    private final Connection connection;
    private final TXHandle owner;
    private boolean rollback;
    private boolean closed;

    TXHandle(String name, Connection connection, TXHandle owner) {
        this.name = name;
        this.connection = connection;
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    /** The connection this scope writes on (null: auto-commit). */
    public Connection getConnection() {
        return owner != null ? owner.getConnection() : connection;
    }

    public void markRollback() {
        if (owner != null) {
            owner.markRollback();
        }
        rollback = true;
    }

    public boolean isRollback() {
        return owner != null ? owner.isRollback() : rollback;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        Db.endTx(this);
        if (owner == null && connection != null) {
            Db.finish(connection, !rollback);
        }
    }
}
