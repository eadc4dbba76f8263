/*
 * Emulates the Android system for one test. open() builds activities from the app's intents as
 * Robolectric controllers kept in a stack. followStarts() takes the starts the app asked
 * Robolectric for and sweeps finished activities out, and step() pairs that with a turn of the
 * main looper. settle() and until() repeat step() until the app is quiet or a condition holds, so
 * every public action ends in one of them.
 */
package qualerex.emailpro.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the app under Robolectric: starts the manifest's launcher activity as
 * a tap on the icon does, then starts every activity and service the app asks for, runs the main
 * looper and waits for the app's worker threads, until the app settles. An activity covered by
 * another is paused and stopped, and restarted when it is on top again.
 */
public final class AppHost {

	/** Intents the app started that no activity of its own answers (chooser, settings, viewers). */
	public final List<Intent> outside = new ArrayList<Intent>();
	/**
	 * Controllers in start order, the top one last. A finishing activity stays here until
	 * followStarts removes it, so every lookup skips it with isFinishing().
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/** Activities covered by another one (stopped), and intents kept for single-top ones among them. */
	private final Set<Activity> stopped = new HashSet<Activity>();
	private final Map<Activity, Intent> newIntents = new HashMap<Activity, Intent>();
	/** Activities started for a result, and the activity that asked for it. */
	private final Map<Activity, Activity> requesters = new HashMap<Activity, Activity>();

	/** The phone the app runs on has a contacts app (PhoneContacts); Robolectric has none. */
	public AppHost() {
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
	}

	/** The device is on a connected Wi-Fi network, or on no network. */
	public static void wifi(boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The Wi-Fi entry is registered first, so the loop below also meets it among all networks.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		for (NetworkInfo info : manager.getAllNetworkInfo()) {
			boolean isWifi = info.getType() == ConnectivityManager.TYPE_WIFI;
			// Every entry is given a type name, WIFI for the Wi-Fi one and MOBILE for the rest, so
			// getTypeName reports one of those.
			ReflectionHelpers.setField(info, "mTypeName", isWifi ? "WIFI" : "MOBILE");
			shadowOf(info).setConnectionStatus(isWifi && connected
					? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		}
		shadowOf(manager).setActiveNetworkInfo(connected ? wifi : null);
	}

	/** Starts the app from its launcher entry and follows it until it settles. */
	public Activity launch() {
		Intent tap = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return start(tap);
	}

	/** Starts one activity of the app with the given intent, then follows the app. */
	public Activity start(Intent intent) {
		open(intent);
		return settle();
	}

	/** The user leaves the app for a moment (Home) and comes back to the activity on top. */
	public Activity leaveAndReturn() {
		ActivityController<? extends Activity> top = topController();
		// Going Home is pause, save state, then stop; the settle in between lets work the app
		// starts on stop finish before it comes back.
		top.pause().saveInstanceState(new Bundle()).stop();
		settle();
		top.restart().start().resume();
		return settle();
	}

	/** Runs the app until nothing new happens for a while. */
	public Activity settle() {
		long quiet = 0;
		// Each quiet step adds 100 and any busy step resets the count to 0. The app must therefore
		// stay quiet for 15 steps in a row, about 1.5 s of 100 ms sleeps, before settle returns.
		while (quiet < 1500) {
			quiet = step() ? 0 : quiet + 100;
		}
		return top();
	}

	/** Runs the app until the condition holds; fails after the timeout. */
	public Activity until(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		// The condition is checked before each step, so one that already holds costs only a
		// settle. The error names the screen on top and its texts.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("app did not reach the expected state; screen: "
						+ (top() == null ? "none" : top().getClass().getSimpleName()) + " " + texts(top()));
			}
			step();
		}
		return settle();
	}

	/** One turn of the host: runs the main looper and starts what the app asked for. */
	private boolean step() {
		shadowOf(Looper.getMainLooper()).idle();
		// A start counts as busy at once, without the sleep, so the new screen's own work runs in
		// the next step.
		if (followStarts()) {
			return true;
		}
		sleep(100);
		// After the sleep, the step counts as busy only while an app thread is still running.
		return appWorking();
	}

	/** True while a thread other than the main one is running the app's code. */
	private static boolean appWorking() {
		// Any thread other than this one that has a frame of a class under one of these package
		// prefixes counts, whatever its state. A thread parked inside app code therefore also
		// keeps settle waiting.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() == Thread.currentThread()) {
				continue;
			}
			for (StackTraceElement frame : thread.getValue()) {
				String name = frame.getClassName();
				if (name.startsWith("qualerex.") || name.startsWith("app.usb.") || name.startsWith("secure.")) {
					return true;
				}
			}
		}
		return false;
	}

	/** The activity on top that has not finished, or null. */
	public Activity top() {
		ActivityController<? extends Activity> top = topController();
		return top == null ? null : top.get();
	}

	/** The dialog on screen, or null. */
	public static Dialog dialog() {
		// getLatestDialog can return a dialog that was already dismissed, so only one still
		// showing counts.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Taps a button of the dialog on screen and runs the app on; returns the activity on top. */
	public Activity button(int which) {
		((AlertDialog) dialog()).getButton(which).performClick();
		return settle();
	}

	/** The first view in the tree that passes the test, or null. */
	public static View find(View view, Predicate<View> test) {
		if (test.test(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Every text in the view's tree, shown or not, in tree order. */
	public static List<String> allTexts(View view) {
		List<String> texts = new ArrayList<String>();
		// EditText is a TextView, so typed field contents are included; empty texts are kept too.
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(allTexts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The texts shown on the activity's window and on a dialog over it, in screen order. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		if (activity != null) {
			// The decor view holds the whole window, not just the content view.
			collect(activity.getWindow().getDecorView(), texts);
		}
		if (dialog() != null) {
			collect(dialog().getWindow().getDecorView(), texts);
		}
		return texts;
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		// A window never laid out has width and height 0, so 480 by 800 is used instead. The view
		// is measured and laid out at exactly that size before it is drawn.
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * Unlike allTexts, skips any view that is not VISIBLE together with its whole subtree, and
	 * skips empty texts, so the list follows what is on screen.
	 */
	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/**
	 * Returns true when it started any activity or service, which step reports as the app being
	 * busy.
	 */
	private boolean followStarts() {
		boolean started = false;
		Intent next;
		IntentForResult request;
		while ((request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
			// Robolectric lists each start twice, with and without its request code.
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// The activity on top when the start is taken becomes the requester. A negative
			// request code marks a plain start, which gets no result.
			Activity requester = top();
			Activity opened = open(request.intent);
			if (opened != null && request.requestCode >= 0) {
				requesters.put(opened, requester);
			}
			started = true;
		}
		// Services are created and started at once. Their controllers are not kept, so the host
		// never destroys them.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			runService(next);
			started = true;
		}
		// Swept from the top down, so removing an entry does not shift the ones still to be
		// visited.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				stack.remove(i);
				newIntents.remove(c.get());
				// A result goes back to the activity that asked for it.
				Activity requester = requesters.remove(c.get());
				if (requester != null) {
					shadowOf(requester).receiveResult(c.get().getIntent(), shadowOf(c.get()).getResultCode(),
							shadowOf(c.get()).getResultIntent());
				}
				// A covered activity is already paused and stopped, so it is only destroyed. The
				// one on screen is paused, the activity below resumes, and only then is the old
				// one stopped and destroyed, which is the order Android uses.
				if (stopped.remove(c.get())) {
					c.destroy();
				} else {
					c.pause();
					resumeTop();
					c.stop().destroy();
				}
			}
		}
		return started;
	}

	/** The activity that comes back on top: restarted, handed an intent kept for it, resumed. */
	private void resumeTop() {
		// Only an activity in stopped is restarted, so a second call does nothing.
		ActivityController<? extends Activity> c = topController();
		if (c != null && stopped.remove(c.get())) {
			c.restart();
			if (newIntents.containsKey(c.get())) {
				c.newIntent(newIntents.remove(c.get()));
			}
			c.resume();
		}
	}

	@SuppressWarnings("unchecked")
	private Activity open(Intent intent) {
		// A class of null or a non-activity class is recorded in outside instead. Null comes from
		// an intent for another package, one that resolves to nothing, or a missing class.
		Class<? extends Activity> cls = (Class<? extends Activity>) appClass(intent);
		if (cls == null || !Activity.class.isAssignableFrom(cls)) {
			outside.add(intent);
			return null;
		}
		ActivityController<? extends Activity> same = null;
		boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
		// With CLEAR_TOP the lowest live instance of the class is the match and every live
		// activity above it is finished; without it, only the top activity can match. For stack A,
		// B, C and CLEAR_TOP to A, B and C finish and A is the match.
		for (ActivityController<? extends Activity> c : stack) {
			if (c.get().isFinishing()) {
				continue;
			}
			if (same != null && clearTop) {
				// Everything above the activity closes.
				c.get().finish();
			} else if (c.get().getClass() == cls && (clearTop || c == topController())) {
				same = c;
			}
		}
		if (same != null && singleTop(cls, intent)) {
			// A single-top activity takes the intent itself (onNewIntent) when it is on top.
			if (same == topController()) {
				same.pause().newIntent(intent).resume();
			} else {
				// A covered single-top activity gets the intent only when resumeTop brings it
				// back.
				newIntents.put(same.get(), intent);
			}
			return same.get();
		}
		// Not single-top: the matched instance finishes as well, and a fresh one is built in its
		// place.
		if (same != null && clearTop) {
			same.get().finish();
		}
		// The activity below is paused, and stopped once the new one covers it.
		ActivityController<? extends Activity> below = topController();
		// When the live top is already stopped, as below a cleared range, it is neither paused nor
		// stopped again.
		if (below != null && stopped.contains(below.get())) {
			below = null;
		}
		if (below != null) {
			below.pause();
		}
		// setup() takes the new activity through create, start and resume and makes it visible.
		// The one below is stopped only afterwards, so it is merely paused while the new one
		// starts.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		stack.add(controller);
		controller.setup();
		if (below != null) {
			below.saveInstanceState(new Bundle()).stop();
			stopped.add(below.get());
		}
		return controller.get();
	}

	private ActivityController<? extends Activity> topController() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (!stack.get(i).get().isFinishing()) {
				return stack.get(i);
			}
		}
		return null;
	}

	/**
	 * True for the intent's SINGLE_TOP flag or the manifest's singleTop launch mode; a class the
	 * package manager does not know counts as not single-top.
	 */
	private static boolean singleTop(Class<?> cls, Intent intent) {
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
			return true;
		}
		try {
			return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
					new ComponentName(RuntimeEnvironment.getApplication(), cls), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	private void runService(Intent intent) {
		Class<? extends Service> cls = (Class<? extends Service>) appClass(intent);
		if (cls != null) {
			// The intent reaches onStartCommand with flags 0 and start id 1. Intents for classes
			// outside the app are dropped without being recorded.
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
	}

	private static Class<?> appClass(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			// An implicit intent is resolved as an activity through the package manager, for
			// services too.
			component = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
		}
		if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
			return null;
		}
		try {
			return Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
