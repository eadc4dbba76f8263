/*
 * Installs, as each test starts, a default handler for uncaught exceptions that prints the
 * thread's name and the stack trace to standard error.
 */
package qualerex.emailpro.com;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Android starts every app process with a default handler for uncaught exceptions, which ends the
 * process; ACRA hands each crash on to it after writing its report. Before each test's app is
 * created, this gives the process such a handler; here it prints the crash instead.
 */
public class AppProcess extends RunListener {

	@Override
	public void testStarted(Description description) {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e) {
				System.err.println("The app process would end here: uncaught in " + thread.getName());
				e.printStackTrace();
			}
		});
	}
}
