/*
 * Launches the app in a fresh AppHost and draws the screen it lands on to a PNG. It prints the
 * screen's class name, title, visible texts and the picture's path.
 */
package qualerex.emailpro.com;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host as a tap on its icon does (README: "Start the app"), prints the
 * screen it lands on with the texts it shows, and writes that screen to target/app-start.png.
 * Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Activity screen = new AppHost().launch();
		// The path is relative to the working directory the tests run in.
		File png = new File("target/app-start.png");
		AppHost.screenshot(screen, png);
		System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
		for (String text : AppHost.texts(screen)) {
			System.out.println("  " + text);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}
}
