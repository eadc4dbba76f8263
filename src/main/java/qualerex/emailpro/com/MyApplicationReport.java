/*
 * Application subclass that starts ACRA crash reporting when the process starts and routes reports
 * through a ReportFileSender named after the app. Its static fields hold process-wide state that
 * other screens set and read through the static accessors. That state covers the report recipient
 * and the folder, message, user, sort type and list position current when a report is made. It
 * also records whether reporting is enabled and whether a report was sent. None of this is
 * persisted, so everything returns to its initial value whenever the process restarts.
 */
package qualerex.emailpro.com;

import qualerex.emailpro.com.interfaces.MailAccount;
import errorReport.ReportFileSender;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * The logcat arguments limit the log in a report to the last 500 lines tagged ErrorTAG, silencing
 * every other tag.
 */
@ReportsCrashes(formKey = "",
				logcatArguments = { "-v", "ErrorTAG", "-t", "500", "*:S" },	//this is for the Log which is included in the report
				mailTo = "crash.reports@mail.example")

public class MyApplicationReport extends Application {
	
	// Stays null until setAppContext is called; onCreate never sets it.
	private static Context appContext;
	private static String reportRecipient;
	private static String currentFolder;
	private static MailAccount currentMessage;
	private static String currentUserName;
	private static int currentSortType;
	private static int currentPosition;
	private static boolean reportEnabled = false;
	private static boolean reportSent = false;
	private ReportFileSender errorReporter;
			
	@Override
	public void onCreate() {
			
		super.onCreate();
		// ACRA.init has to run before getErrorReporter is used, so the custom sender is attached
		// after it.
		ACRA.init(this);
		
		try {
			errorReporter = new ReportFileSender(this,getString(R.string.app_name));
			ACRA.getErrorReporter().setReportSender(errorReporter);
		}
		catch(NullPointerException npe) {
			Toast.makeText(this, "Please disconnect any attached device", Toast.LENGTH_SHORT).show();
		}
		catch(Exception e) {
			Toast.makeText(this, String.valueOf(e.getCause() != null ? e.getCause() : e), Toast.LENGTH_SHORT).show();
		}
	}
			
	public static Context getAppContext() {
		return MyApplicationReport.appContext;
	}
	
	public static void setAppContext(Context applicationContext) {
		MyApplicationReport.appContext = applicationContext;
	}
	
	public static String getReportRecipient() {
		return reportRecipient;
	}
	
	public static void setReportRecipient(String reportRecipient) {
		MyApplicationReport.reportRecipient = reportRecipient;
	}
	
	// Sets the folder path, message, user and sort type together; the list position is set
	// separately through setCurrentPosition.
	public static void setCurrentReport(String currentFolderPath,
			MailAccount message, String userName, int sortType) {
		currentFolder = currentFolderPath;
		currentMessage = message;
		currentUserName = userName;
		currentSortType = sortType;
	}
	
	public static String getCurrentFolder() {
		return currentFolder;
	}

	public static MailAccount getCurrentMessage() {
		return currentMessage;
	}

	public static String getCurrentUserName() {
		return currentUserName;
	}

	public static int getCurrentSortType() {
		return currentSortType;
	}
	
	public static void setCurrentPosition(int listviewPos) {
		currentPosition = listviewPos;
	}

	public static int getCurrentPosition() {
		return currentPosition; 
	}

	public static boolean isReportEnabled() {
		return reportEnabled;
	}

	public static void setReportEnabled(boolean reportEnabled) {
		MyApplicationReport.reportEnabled = reportEnabled;
	}

	public static boolean isReportSent() {
		return reportSent;
	}

	public static void setReportSent(boolean reportSent) {
		MyApplicationReport.reportSent = reportSent;
	}
}
