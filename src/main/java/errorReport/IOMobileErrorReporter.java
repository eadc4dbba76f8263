/*
 * Sets up crash reporting for the whole application: ACRA.init runs first, then its reporter gets
 * a sender that stores each report as a file.
 */
package errorReport;

import qualerex.emailpro.com.R;

import android.app.Application;

import org.acra.ACRA;

@org.acra.annotation.ReportsCrashes(formKey="", logcatArguments={ "-v", "ErrorTAG", "-t", "500", "*:S" })
public class IOMobileErrorReporter extends Application {
	private ReportFileSender reportSender;

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);

		reportSender = new ReportFileSender(this, getString(R.string.app_name));
		ACRA.getErrorReporter().setReportSender(reportSender);
	}
}
