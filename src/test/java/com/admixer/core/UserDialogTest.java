/*
 * Tests the user dialog flow: startUserDialog binds an activity and this test as listener,
 * pushServerConfigData supplies dialog entries, and checkIssuePage shows the entries bound to a
 * page. The listener records each event number with its data. The tests check the order of dialogs
 * and events, landing actions, the not-today check box, count limits, app version bounds,
 * landscape, and locale messages. stopUserDialog resets the static state between runs, and the
 * main looper is idled after steps so posted dialog work runs.
 */
package com.admixer.core;

import static com.admixer.core.PackAds.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserDialogTest {
	private final List<String> events = new ArrayList<>();
	private Activity activity = Robolectric.setupActivity(Activity.class);

	public void handleDialogEvent(Integer event, Object data) {
		// Events without data are recorded as the bare number, others as number, space and data.
		events.add(data == null ? event.toString() : event + " " + data);
	}

	@After
	public void tearDown() {
		UserDialog.stopUserDialog();
	}

	/**
	 * Each entry uses its id as title, so the shown dialog can be recognised by its first
	 * TextView.
	 */
	private static JSONObject entry(String id, String issuePoint, String dialogType) throws Exception {
		return new JSONObject().put("id", id).put("issue_point", issuePoint).put("dialog_type", dialogType).put("title", id);
	}

	/**
	 * Stops and idles first so a dialog from the previous call is gone. lastAppVersion fills
	 * last_app_version of the pushed config.
	 */
	private void start(int lastAppVersion, JSONObject... entries) throws Exception {
		events.clear();
		UserDialog.stopUserDialog();
		shadowOf(Looper.getMainLooper()).idle();
		UserDialog.startUserDialog(activity, "key", this);
		UserDialog.pushServerConfigData(new JSONObject().put("last_app_version", lastAppVersion).put("dialogs", new JSONArray(entries)));
	}

	private static Dialog shown() {
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when no dialog exists or the latest one is not showing.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private static String shownTitle() {
		return shown() == null ? null : find(TextView.class).get(0).getText().toString();
	}

	private static void click(int id) {
		shown().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void setAppVersion(int versionCode) {
		String name = RuntimeEnvironment.getApplication().getPackageName();
		// Sets the versionCode Robolectric reports for this package, which the version bounds are
		// compared against.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(name).versionCode = versionCode;
	}

	@Test
	public void dialogsShowInPriorityOrderAndActOnTheirLanding() throws Exception {
		start(0, entry("second", "start", "notice").put("priority", 2),
				entry("first", "start", "web_landing").put("priority", 1),
				entry("rate", "page", "review").put("issue_page", "shop"),
				entry("after", "page", "notice").put("issue_page", "shop").put("priority", 9));
		// Pushing the config gives 1, then 2 and 3 with the issue point start. The entry with
		// priority 1 is shown before priority 2.
		assertEquals(List.of("1", "2 start", "3 start"), events);
		assertEquals("first", shownTitle());

		// Button 1 closes the dialog, giving 4 and 5 start, then 2 and 3 start again for the
		// second entry. That entry is a notice, which has no button 2.
		click(1);
		assertEquals(List.of("1", "2 start", "3 start", "4 start", "5 start", "2 start", "3 start"), events);
		assertEquals("second", shownTitle());
		assertNull(shown().findViewById(2));
		click(1);

		events.clear();
		// Page entries appear only for their issue_page. Button 2 of the review dialog opens the
		// market page for this app and closes it, giving 2, 3 and 5 shop, and no further dialog
		// follows.
		UserDialog.checkIssuePage(activity, "shop");
		assertEquals("rate", shownTitle());
		click(2);
		String store = "market://details?id=" + activity.getPackageName();
		assertEquals(store, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		assertNull(shown());
		assertEquals(List.of("2 shop", "3 shop", "5 shop"), events);

		// The same page check shows rate again, and stopUserDialog dismisses it.
		UserDialog.checkIssuePage(activity, "shop");
		assertEquals("rate", shownTitle());
		UserDialog.stopUserDialog();
		assertNull(shown());
	}

	@Test
	public void configsWithoutDialogsLeaveItWaiting() throws Exception {
		UserDialog.startUserDialog(activity, "key", this);
		// A null config and one without dialogs produce no events, and the page check does
		// nothing. A later config with dialogs still shows its start entry.
		UserDialog.pushServerConfigData(null);
		UserDialog.pushServerConfigData(new JSONObject().put("last_app_version", 1));
		UserDialog.checkIssuePage(activity, "shop");
		assertEquals(List.of(), events);
		UserDialog.pushServerConfigData(new JSONObject().put("dialogs", new JSONArray().put(entry("later", "start", "notice"))));
		assertEquals("later", shownTitle());
	}

	@Test
	public void configWithNoUsableEntryGivesEvent6() throws Exception {
		// Entries with an unknown type, an unknown issue point, or no id are dropped. With none
		// left the events are 1 then 6.
		start(0, entry("x", "start", "unknown"), entry("y", "nowhere", "notice"),
				new JSONObject().put("issue_point", "start").put("dialog_type", "notice"));
		assertEquals(List.of("1", "6"), events);
	}

	@Test
	public void notTodayAndCountKeepDialogsAway() throws Exception {
		start(0, entry("daily", "start", "notice"));
		// Ticking the check box before closing keeps the same id from showing on the next start,
		// while another id still shows. With count 1 an id shows only once.
		find(CheckBox.class).get(0).performClick();
		click(1);
		start(0, entry("daily", "start", "notice"));
		assertNull(shown());
		start(0, entry("other", "start", "notice"));
		assertEquals("other", shownTitle());

		start(0, entry("once", "start", "notice").put("count", 1));
		assertEquals("once", shownTitle());
		click(1);
		start(0, entry("once", "start", "notice").put("count", 1));
		assertNull(shown());
	}

	@Test
	public void versionBoundsAndUpdateRule() throws Exception {
		// With version 3, a start_app_version of 4 or an end_app_version of 2 hides the entry. An
		// update entry shows when last_app_version is 4 but not when it is 3.
		setAppVersion(3);
		start(0, entry("tooNew", "start", "notice").put("start_app_version", 4));
		assertNull(shown());
		start(0, entry("tooOld", "start", "notice").put("end_app_version", 2));
		assertNull(shown());
		start(3, entry("update", "start", "update"));
		assertNull(shown());
		start(4, entry("update", "start", "update").put("start_app_version", 3).put("end_app_version", 3));
		assertEquals("update", shownTitle());
	}

	@Test
	public void landscapeShowsNothingAndAtMostThreeAreActive() throws Exception {
		// Four start entries give only three dialogs, one after each close.
		start(0, entry("a", "start", "notice"), entry("b", "start", "notice"), entry("c", "start", "notice"), entry("d", "start", "notice"));
		for (String title : new String[] {"a", "b", "c"}) {
			assertEquals(title, shownTitle());
			click(1);
		}
		assertNull(shown());

		// Once the activity is in landscape, a new start entry is not shown.
		RuntimeEnvironment.setQualifiers("+land");
		activity = Robolectric.setupActivity(Activity.class);
		start(0, entry("e", "start", "notice"));
		assertNull(shown());
	}

	@Test
	public void tstoreLandingThatCannotOpenShowsTheToast() throws Exception {
		// checkActivities makes starting an activity that nothing resolves fail, so the tstore
		// landing cannot open. A toast appears and the dialog stays shown.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		start(0, entry("t", "start", "download").put("landing", "tstore://PRODUCT_VIEW/1/0"));
		click(2);
		assertEquals("No T-Store Client", ShadowToast.getTextOfLatestToast());
		assertEquals("t", shownTitle());
	}

	@Test
	public void messagesFollowTheLocale() {
		Locale locale = Locale.getDefault();
		try {
			// Korean, Japanese and Chinese each have their own text for the OK message, while
			// French is expected to get OK.
			String[] expected = {"닫기", "閉じる", "关闭", "OK"};
			Locale[] locales = {Locale.KOREAN, Locale.JAPANESE, Locale.CHINESE, Locale.FRENCH};
			for (int i = 0; i < locales.length; i++) {
				Locale.setDefault(locales[i]);
				assertEquals(expected[i], LangResManager.getMessage(LangResManager.MsgId.OK));
			}
		} finally {
			// The default locale is process-wide, so it is restored for the tests that follow.
			Locale.setDefault(locale);
		}
	}
}
