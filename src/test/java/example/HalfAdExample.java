package example;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The example's launcher, with Robolectric playing the device: it starts the Activity, whose
 * WebView pages finish through PageLoadingWebView, runs the main looper until the half ad shows
 * (at most 20 seconds), then closes it. The README runs it beside the stand-in ad server; the
 * plain Application keeps the tests' own server out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HalfAdExample {

	@Test
	public void run() throws InterruptedException {
		System.out.println("ad.server=" + System.getProperty("ad.server"));
		HalfAdExampleActivity activity = Robolectric.setupActivity(HalfAdExampleActivity.class);
		// Polls every 10 ms for at most 20000 ms (20 seconds). Each pass first runs queued
		// main-looper tasks, because the ad's callbacks and dialog appear only once those tasks
		// run.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A dialog counts only while it is showing; a null latest dialog means none was
			// created yet.
			if (dialog != null && dialog.isShowing()) {
				System.out.println("The half ad is showing; closing it");
				activity.halfAd.closeHalfAd();
				return;
			}
		}
		// Reached only when the 20 seconds pass with no showing dialog.
		fail("No half ad was shown");
	}
}
