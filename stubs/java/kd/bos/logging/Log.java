/*
 * Plain stand-in of the host platform: a named logger. Messages use "{}" placeholders filled from
 * the arguments in order; a Throwable left over after the placeholders is printed with its stack
 * trace. Output goes through java.util.logging (debug = FINE, info = INFO, warn = WARNING,
 * error = SEVERE).
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void debug(String msg, Object... args) {
        log(Level.FINE, msg, args);
    }

    public void info(String msg, Object... args) {
        log(Level.INFO, msg, args);
    }

    public void warn(String msg, Object... args) {
        log(Level.WARNING, msg, args);
    }

    public void error(String msg, Object... args) {
        log(Level.SEVERE, msg, args);
    }

    public void error(Throwable e) {
        logger.logp(Level.SEVERE, logger.getName(), null, String.valueOf(e), e);
    }

    private void log(Level level, String msg, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int used = 0;
        int from = 0;
        String text = String.valueOf(msg);
        int at;
        while (used < args.length && (at = text.indexOf("{}", from)) >= 0) {
            sb.append(text, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        Throwable thrown = null;
        if (used < args.length && args[args.length - 1] instanceof Throwable) {
            thrown = (Throwable) args[args.length - 1];
        }
        logger.logp(level, logger.getName(), null, sb.toString(), thrown);
    }
}
