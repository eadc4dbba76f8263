/*
 * Checks that an uncaught exception on a background thread ends as exactly one zipped report in
 * the app's report folder. It first confirms the folder is empty, then crashes a thread. It polls
 * the folder until only .report files remain or 20 seconds pass, and finally unzips the single
 * file to look for the exception's message. onlyReports is the polling condition and readAll
 * drains the zip entry's stream.
 */
package qualerex.emailpro.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import errorReport.ReportFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	@Test
	public void uncaughtExceptionLeavesOneZippedReport() throws Exception {
		// The application object the host created has set up ACRA and its report sender.
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplicationReport);
		ReportFileManager reports = new ReportFileManager(RuntimeEnvironment.getApplication(),
				RuntimeEnvironment.getApplication().getString(R.string.app_name));
		// Starting from zero files means the one file counted at the end can only have come from
		// this crash.
		assertEquals(0, reports.listSendFiles().length);

		Thread crashing = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("crash for the report");
			}
		});
		crashing.start();
		// join returns once the thread has died, but the report may still be in progress, which is
		// why the loop below polls instead of checking at once.
		crashing.join();

		// The sender writes a plain log (and its lock file) first, then zips it and removes it.
		long end = System.currentTimeMillis() + 20000;
		while (!onlyReports(reports.listSendFiles()) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		File[] files = reports.listSendFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".report"));
		ZipFile zip = new ZipFile(files[0]);
		// Only the first entry is read, and the message is expected in it.
		ZipEntry entry = zip.entries().nextElement();
		String report = new String(readAll(zip.getInputStream(entry)), "UTF-8");
		zip.close();
		assertTrue(report.contains("crash for the report"));
	}

	private static boolean onlyReports(File[] files) {
		for (File file : files) {
			if (!file.getName().endsWith(".report"))
				return false;
		}
		// An empty folder gives false, so the loop keeps waiting before anything is written, as
		// well as while a plain log or lock file is still there.
		return files.length > 0;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
