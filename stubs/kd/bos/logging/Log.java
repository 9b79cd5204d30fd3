// Stand-in for the host platform's class kd.bos.logging.Log.
package kd.bos.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A logger writing to stderr. Debug lines are written only when the system property
 * "log.debug" is true.
 */
public class Log {
	private final String name;

	Log(String name) {
		this.name = name;
	}

	public void debug(String msg) {
		if (Boolean.getBoolean("log.debug")) {
			write("DEBUG", msg, null);
		}
	}

	public void info(String msg) {
		write("INFO", msg, null);
	}

	public void info(String msg, Throwable e) {
		write("INFO", msg, e);
	}

	public void warn(String msg) {
		write("WARN", msg, null);
	}

	public void warn(Throwable e) {
		write("WARN", String.valueOf(e), e);
	}

	public void warn(String msg, Throwable e) {
		write("WARN", msg, e);
	}

	public void error(String msg) {
		write("ERROR", msg, null);
	}

	public void error(Throwable e) {
		write("ERROR", String.valueOf(e), e);
	}

	public void error(String msg, Throwable e) {
		write("ERROR", msg, e);
	}

	private void write(String level, String msg, Throwable e) {
		PrintStream out = System.err;
		synchronized (out) {
			out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + level + " ["
					+ Thread.currentThread().getName() + "] " + name + " - " + msg);
			if (e != null) {
				e.printStackTrace(out);
			}
		}
	}
}
