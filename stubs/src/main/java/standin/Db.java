// Stand-in for the host platform: the one in-memory H2 database behind kd.bos.db; at first open (and on reset)
// it runs every db/*.sql on the class path. Transactions of kd.bos.db.tx.TX are bound to the thread here.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.db.tx.TXHandle;

public final class Db {
    /**
     * DB_CLOSE_DELAY=-1 keeps H2's in-memory data alive while no connection is open, so the shared
     * and transaction connections reach one database.
     */
    private static final String URL =
            "jdbc:h2:mem:standin;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;"
                    + "DB_CLOSE_DELAY=-1";
    /**
     * Each thread has its own stack of open transactions; the top one with a connection takes this
     * thread's SQL in connection().
     */
    private static final ThreadLocal<Deque<TXHandle>> TX_STACK = ThreadLocal.withInitial(ArrayDeque::new);
    private static final AtomicLong IDS = new AtomicLong(100000000000L);
    private static Connection shared;

    private Db() {
    }

    /** The auto-commit connection (opened, with the db/*.sql scripts run, on first use). */
    public static synchronized Connection shared() {
        if (shared == null) {
            try {
                shared = DriverManager.getConnection(URL, "sa", "");
                runScripts(shared);
            } catch (SQLException e) {
                throw new IllegalStateException("cannot open the in-memory database: " + e.getMessage(), e);
            }
        }
        return shared;
    }

    /** The connection SQL on this thread runs on: the open transaction's, else the auto-commit one. */
    public static Connection connection() {
        TXHandle tx = currentTx();
        if (tx != null && tx.getConnection() != null) {
            return tx.getConnection();
        }
        return shared();
    }

    /** Drops every table and reruns the db/*.sql scripts; the id sequence goes on. */
    public static synchronized void reset() {
        Connection c = shared();
        try (Statement st = c.createStatement()) {
            // DROP ALL OBJECTS is H2's command to clear the whole database.
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException("reset failed: " + e.getMessage(), e);
        }
        TX_STACK.get().clear();
        runScripts(c);
    }

    /** A new id, unique in the process (for DB.genLongId and the like). */
    public static long nextId() {
        return IDS.incrementAndGet();
    }

    // ---- transactions (used by kd.bos.db.tx) ----------------------------------------------------------

    public static TXHandle currentTx() {
        return TX_STACK.get().peek();
    }

    public static TXHandle beginTx(TXHandle tx) {
        TX_STACK.get().push(tx);
        return tx;
    }

    public static void endTx(TXHandle tx) {
        // Removes this handle wherever it sits in the thread's stack, not only from the top.
        TX_STACK.get().remove(tx);
    }

    public static Connection newTxConnection() {
        shared();
        try {
            Connection c = DriverManager.getConnection(URL, "sa", "");
            // Each transaction gets its own connection with auto-commit off, so its writes reach
            // other connections only once finish commits.
            c.setAutoCommit(false);
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static void finish(Connection c, boolean commit) {
        try {
            if (commit) {
                c.commit();
            } else {
                c.rollback();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            try {
                c.close();
            } catch (SQLException e) {
                // already closed
            }
        }
    }

    // ---- scripts --------------------------------------------------------------------------------------

    private static void runScripts(Connection c) {
        for (String name : scriptNames()) {
            String text = read(name);
            for (String sql : splitStatements(text)) {
                try (Statement st = c.createStatement()) {
                    st.execute(sql);
                } catch (SQLException e) {
                    throw new IllegalStateException(name + ": " + e.getMessage() + " in: " + sql, e);
                }
            }
        }
    }

    private static List<String> scriptNames() {
        // A sorted set runs the scripts in name order across folders and jars, and a name found
        // twice runs once.
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = Db.class.getClassLoader().getResources("db");
            for (URL dir : Collections.list(dirs)) {
                if ("file".equals(dir.getProtocol())) {
                    File[] files = new File(dir.toURI()).listFiles((d, n) -> n.endsWith(".sql"));
                    if (files != null) {
                        for (File f : files) {
                            names.add("db/" + f.getName());
                        }
                    }
                } else if ("jar".equals(dir.getProtocol())) {
                    JarFile jar = ((JarURLConnection) dir.openConnection()).getJarFile();
                    for (JarEntry e : Collections.list(jar.entries())) {
                        String n = e.getName();
                        if (n.startsWith("db/") && n.endsWith(".sql") && n.indexOf('/', 3) < 0) {
                            names.add(n);
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("cannot list db/*.sql: " + e.getMessage(), e);
        }
        return new ArrayList<>(names);
    }

    private static String read(String resource) {
        try (InputStream in = Db.class.getClassLoader().getResourceAsStream(resource)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    /** Splits a script at ';' outside quotes; "--" comment lines are dropped. */
    static List<String> splitStatements(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            if (line.trim().startsWith("--")) {
                continue;
            }
            sb.append(line).append('\n');
        }
        boolean quoted = false;
        int start = 0;
        String s = sb.toString();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\'') {
                quoted = !quoted;
            } else if (ch == ';' && !quoted) {
                add(out, s.substring(start, i));
                start = i + 1;
            }
        }
        add(out, s.substring(start));
        return out;
    }

    private static void add(List<String> out, String sql) {
        if (!sql.trim().isEmpty()) {
            out.add(sql.trim());
        }
    }
}
