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

    private void write(String level, Object message, Object... args) {
        if (!Boolean.getBoolean("kd.log.quiet")) {
            StringBuilder s = new StringBuilder(level).append(' ').append(name).append(": ").append(message);
            for (Object arg : args) {
                s.append(' ').append(arg instanceof Throwable ? arg.toString() : String.valueOf(arg));
            }
            System.err.println(s);
        }
    }
}
