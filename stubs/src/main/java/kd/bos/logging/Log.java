// Stand-in for the platform's kd.bos.logging.Log: writes to stderr.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(Object message, Object... args) {
        write("INFO", message, args);
    }

    public void warn(Object message, Object... args) {
        write("WARN", message, args);
    }

    public void error(Object message, Object... args) {
        write("ERROR", message, args);
    }

    /** Class whose own log lines are kept (a scheduled task while the scheduler runs it), and where; null: none. */
    private static String keptFor;
    private static java.util.List<String> kept;

    /** Keeps the lines code of the class writes, its {} filled with the arguments, in lines (null stops keeping). */
    public static synchronized void keep(String className, java.util.List<String> lines) {
        keptFor = className;
        kept = lines;
    }

    private static synchronized void keepLine(String level, Object message, Object... args) {
        if (kept == null) {
            return;
        }
        String caller = "";
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            if (!frame.getClassName().equals(Log.class.getName()) && !frame.getClassName().equals(Thread.class.getName())) {
                caller = frame.getClassName();
                break;
            }
        }
        if (!caller.equals(keptFor)) {
            return;
        }
        StringBuilder s = new StringBuilder(level).append(' ');
        String text = String.valueOf(message);
        for (Object arg : args) {
            int at = text.indexOf("{}");
            String value = arg instanceof Object[] ? java.util.Arrays.toString((Object[]) arg) : String.valueOf(arg);
            if (at < 0) {
                text = text + " " + value;
            } else {
                s.append(text, 0, at).append(value);
                text = text.substring(at + 2);
            }
        }
        kept.add(s.append(text).toString());
    }

    private void write(String level, Object message, Object... args) {
        keepLine(level, message, args);
        if (!Boolean.getBoolean("kd.log.quiet")) {
            StringBuilder s = new StringBuilder(level).append(' ').append(name).append(": ").append(message);
            for (Object arg : args) {
                s.append(' ').append(arg instanceof Throwable ? arg.toString() : String.valueOf(arg));
            }
            System.err.println(s);
        }
    }
}
