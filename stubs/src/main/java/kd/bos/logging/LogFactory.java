// Stand-in for the host platform: hands out loggers that print warn and error only.
package kd.bos.logging;

/**
 * In this stub, debug and info calls do nothing and isDebugEnabled is always false, whatever is
 * configured, unlike the platform's logger, whose levels follow its configuration; warn and error
 * go to standard error.
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new StandinLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new StandinLog(name);
    }

    static final class StandinLog implements Log {
        private final String name;

        StandinLog(String name) {
            this.name = name;
        }

        private void print(String level, String msg, Object[] args, Throwable t) {
            String text = msg;
            if (args != null) {
                for (Object arg : args) {
                    int i = text == null ? -1 : text.indexOf("{}");
                    if (i < 0) {
                        break;
                    }
                    text = text.substring(0, i) + arg + text.substring(i + 2);
                }
                if (t == null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                    t = (Throwable) args[args.length - 1];
                }
            }
            System.err.println(level + " " + name + " - " + text);
            if (t != null) {
                t.printStackTrace(System.err);
            }
        }

        public void debug(String msg) { }
        public void debug(String msg, Object... args) { }
        public void debug(String msg, Throwable t) { }
        public void info(String msg) { }
        public void info(String msg, Object... args) { }
        public void info(String msg, Throwable t) { }
        public void warn(String msg) { print("WARN", msg, null, null); }
        public void warn(String msg, Object... args) { print("WARN", msg, args, null); }
        public void warn(String msg, Throwable t) { print("WARN", msg, null, t); }
        public void warn(Throwable t) { print("WARN", String.valueOf(t), null, t); }
        public void error(String msg) { print("ERROR", msg, null, null); }
        public void error(String msg, Object... args) { print("ERROR", msg, args, null); }
        public void error(String msg, Throwable t) { print("ERROR", msg, null, t); }
        public void error(Throwable t) { print("ERROR", String.valueOf(t), null, t); }
        public boolean isDebugEnabled() { return false; }
    }
}
