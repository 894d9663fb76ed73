/*
 * Shows popup dialogs configured by the server (notice, update, download, review and web landing)
 * over the host app's activities, one at a time. A single shared instance is started with an
 * activity and a listener. It then receives config JSON through pushServerConfigData, which builds
 * a priority-sorted dialog list and queues the "start" dialogs once; checkIssuePage queues the
 * dialogs tied to a page name. addDialog filters each candidate by orientation, app version, a
 * daily block and a show count kept in preferences, and popupNext shows the head of the waiting
 * queue; onDismiss then shows the next one. Button taps route through onClick by view id, and
 * lifecycle events reach the listener through a reflected handleDialogEvent method.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.net.Uri;
import android.os.Build;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.admixer.AppUtil;
import com.admixer.DLTime;
import com.admixer.DisplayUtil;
import com.admixer.Logger;
import com.admixer.PrefUtil;
import com.admixer.core.LangResManager.MsgId;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves as the listener for the dialog's cancel and dismiss, all its buttons and the
 * checkbox, so every callback reads the shared currentDialogInfo and currentDialog fields rather
 * than state passed in.
 */
public class UserDialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Created lazily on the first static call and kept afterwards; stop clears the state but
	 * leaves this reference in place.
	 */
	private static UserDialog instance;

	/**
	 * A second call while already started only logs a warning, so stopUserDialog must come first
	 * to switch to another activity or listener.
	 */
	public static void startUserDialog(Activity activity, String axKey, Object listener) {
		getInstance().initUserDialog(activity, axKey, listener);
	}

	/**
	 * Once this clears initialized, the onDismiss triggered by its own dismiss returns at its
	 * first check, so no event 5 fires and no queued dialog is shown.
	 */
	public static void stopUserDialog() {
		getInstance().stop();
	}

	/**
	 * Does nothing until a config has been accepted; after that pageName has equals called on it
	 * once for each dialog in the list.
	 */
	public static void checkIssuePage(Activity activity, String pageName) {
		getInstance().checkPoint(activity, pageName);
	}

	/**
	 * May be called repeatedly: each accepted config replaces the dialog list, but start dialogs
	 * are queued only on the first one after start.
	 */
	public static void pushServerConfigData(JSONObject config) {
		getInstance().updateServerConfigData(config);
	}

	private static UserDialog getInstance() {
		if (instance == null) instance = new UserDialog();
		return instance;
	}

	/**
	 * dialogList is not touched here; it stays null until the first config is pushed, which is why
	 * checkPoint waits for configReady.
	 */
	private void initUserDialog(Activity activity, String axKey, Object listener) {
		if (initialized) {
			Logger.writeLog(Logger.LogLevel.Warn, "User Dialog Already Initialized");
			return;
		}
		this.mainActivity = activity;
		this.axKey = axKey;
		this.initialized = true;
		this.configReady = false;
		this.startDialogChecked = false;
		this.currentDialogInfo = null;
		this.waitingDialogs = new ArrayList<DialogInfo>();
		this.dialogListener = listener;
		this.lastAppVersion = 0;
	}

	/**
	 * Entries that throw JSONException, or whose DialogInfo.init returns false, are skipped, so
	 * the new list can be shorter than the array or empty.
	 */
	private void updateDialogInfo(JSONArray dialogArray) {
		final ArrayList<DialogInfo> newList = new ArrayList<DialogInfo>();
		final int len = dialogArray.length();
		for (int i = 0; i < len; i++) {
			try {
				JSONObject jdb = dialogArray.getJSONObject(i);
				final DialogInfo di = new DialogInfo();
				if (di.init(mainActivity.getApplicationContext(), jdb)) newList.add(di);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Ascending by priority, so lower values come first. Collections.sort is stable:
		// priorities 5, 1, 5 give 1, then the first 5, then the second 5, in array order.
		Collections.sort(newList, new Comparator<DialogInfo>() {
			@Override
			public int compare(DialogInfo o1, DialogInfo o2) {
				if (o1.priority < o2.priority) {
					return -1;
				} else if (o1.priority > o2.priority) {
					return 1;
				}
				return 0;
			}
		});
		// The whole list is swapped in only after sorting, so findDialog and checkPoint never see
		// a partly built list.
		this.dialogList = newList;
	}

	private void stop() {
		if (!initialized) return;
		initialized = false;
		if (currentDialog != null) {
			currentDialog.dismiss();
			currentDialog = null;
		}
		mainActivity = null;
		axKey = null;
		dialogList = null;
		configReady = false;
		startDialogChecked = false;
		currentDialogInfo = null;
		waitingDialogs = null;
		eventFireMethod = null;
	}

	/**
	 * Returns matches in list order, which is priority order, and an empty array when no config
	 * has produced a list.
	 */
	private DialogInfo[] findDialog(String issuePoint) {
		if (dialogList == null) return new DialogInfo[0];
		final ArrayList<DialogInfo> retList = new ArrayList<DialogInfo>();
		final int len = dialogList.size();
		for (int i = 0; i < len; i++) {
			final DialogInfo di = dialogList.get(i);
			if (di.issuePoint.equals(issuePoint)) {
				retList.add(di);
			}
		}
		return retList.toArray(new DialogInfo[0]);
	}

	/**
	 * The rules are checked in order and any one rejects the dialog. Portrait-only layout is
	 * assumed by addContentView, so landscape requests are dropped here.
	 */
	private void addDialog(Activity targetActivity, DialogInfo dialogInfo) {
		if (targetActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) return;

		//check update case.
		if ((dialogInfo.dialogType == DialogType.Update)
				&& (AppUtil.getAppVersionCode(mainActivity) >= lastAppVersion)) return;

		// The cap counts waiting plus showing dialogs: two waiting and one on screen make 3, so a
		// fourth request is dropped rather than queued.
		int activeDialogCount = waitingDialogs.size();
		if (null != currentDialogInfo) activeDialogCount++;
		if (activeDialogCount >= 3) {
			Logger.writeLog(Logger.LogLevel.Debug, dialogInfo.getBaseKey() + " ignored (Max concurrent dialog count)");
			return;
		}

		// The ":D" key holds the time string onDismiss writes when the checkbox was ticked; a
		// dialog is blocked when the first eight characters of that string match those of the
		// current DLTime string.
		final String keyDaily = dialogInfo.getBaseKey() + ":D";
		final String dailyTime = PrefUtil.getStrValue(mainActivity, keyDaily, null);
		if (dailyTime != null) {
			//check by daily
			final String todayTime = (new DLTime()).toString().substring(0, 8);
			final String savedDay = dailyTime.substring(0, 8);
			if (savedDay.equals(todayTime)) {
				Logger.writeLog(Logger.LogLevel.Debug, dialogInfo.getBaseKey() + " blocked");
				return;
			}
		}

		//check App Version
		int appVer = AppUtil.getAppVersionCode(mainActivity);
		// A value of zero or less means there is no lower bound. For example, start 10 with
		// installed version 9 rejects the dialog.
		if (dialogInfo.startAppVersion > 0) {
			if (appVer < dialogInfo.startAppVersion) {
				Logger.writeLog(Logger.LogLevel.Debug, "Too low version");
				return;
			}
		}
		// A value of zero or less means there is no upper bound. For example, end 12 with
		// installed version 13 rejects the dialog.
		if (dialogInfo.endAppVersion > 0) {
			if (appVer > dialogInfo.endAppVersion) {
				Logger.writeLog(Logger.LogLevel.Debug, "Too Hight version");
				return;
			}
		}

		//check count
		if (dialogInfo.count > 0) {
			// The ":P" counter is incremented in popupNext on each show and persists in
			// preferences, so count 3 allows three shows in total across launches.
			final String countKey = dialogInfo.getBaseKey() + ":P";
			final int count = PrefUtil.getIntValue(mainActivity, countKey, 0);
			if (count >= dialogInfo.count) {
				Logger.writeLog(Logger.LogLevel.Debug, "Popup Count Limit : " + count);
				return;
			}
		}

		//can popup
		dialogInfo.parentActivity = targetActivity;
		// The target activity travels with the info until popupNext takes it off the queue.
		waitingDialogs.add(dialogInfo);
		popupNext();
	}

	/**
	 * Returns at once while a dialog is showing; otherwise it takes heads of the queue, dropping
	 * each one whose activity window is not shown, until one is displayed or the queue is empty.
	 */
	private void popupNext() {
		while (currentDialog == null) {
			if (waitingDialogs.size() == 0) return;
			final DialogInfo di = waitingDialogs.get(0);
			currentDialogInfo = di;
			waitingDialogs.remove(0);

			final Activity targetActivity = di.parentActivity;
			// Cleared as soon as the info leaves the queue, so the info holds no activity
			// reference whether or not it is shown.
			di.parentActivity = null;
			if (targetActivity != null) {
				if (targetActivity.getWindow() != null) {
					if ((targetActivity.getWindow().getDecorView() != null)
							&& (targetActivity.getWindow().getDecorView().isShown())) {
						// Reset for each new dialog because the checkbox is created unchecked and
						// only its change callback sets this flag.
						todayBlockCheck = false;

						// A translucent theme without a title lets the half-transparent black
						// layout below cover the whole screen behind the frame.
						currentDialog = new Dialog(targetActivity, android.R.style.Theme_Translucent_NoTitleBar);
						currentDialog.setOwnerActivity(targetActivity);
						final Context activityContext = mainActivity.getApplicationContext();
						RelativeLayout rLayout = new RelativeLayout(activityContext);
						// Alpha 128 of 255 dims the activity to about half.
						rLayout.setBackgroundColor(Color.argb(128, 0, 0, 0));
						addContentView(activityContext, rLayout, di);

						// MATCH_PARENT and FILL_PARENT have the same value; the branch only picks
						// the name for the running API level.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
							currentDialog.setContentView(rLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						} else {
							currentDialog.setContentView(rLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
						}
						currentDialog.setOnDismissListener(this);
						currentDialog.setOnCancelListener(this);

						fireEvent(2, getIssuePageName(currentDialogInfo));

						// The requested orientation of the activity that hosts the dialog is saved
						// and forced to portrait while the dialog is up; onDismiss restores it.
						lastOrientation = targetActivity.getRequestedOrientation();
						targetActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						// show comes after the listeners are set, so any dismiss reaches onDismiss
						// and the next queued dialog is shown.
						currentDialog.show();

						// Incremented only after show, so the limit read in addDialog counts real
						// displays, not dropped queue entries.
						final String popCountKey = di.getBaseKey() + ":P";
						final int curCount = PrefUtil.getIntValue(mainActivity, popCountKey, 0) + 1;
						PrefUtil.setIntValue(mainActivity, popCountKey, curCount);

						fireEvent(3, getIssuePageName(currentDialogInfo));
						// Leaves the loop with exactly one dialog on screen; the rest of the queue
						// waits for onDismiss.
						return;
					}
				}
			}
			//cannot to popup
			currentDialogInfo = null;
		}
	}

	/**
	 * Returns the literal "null" when there is no info, "start" for start dialogs and the
	 * configured page name otherwise, as the event data.
	 */
	private static String getIssuePageName(DialogInfo di) {
		if (di == null) return "null";
		if (di.issuePoint.equals("start")) {
			return "start";
		} else {
			return di.issuePage;
		}
	}

	/**
	 * Builds a rounded button whose gradient runs lighter to darker from top to bottom, and
	 * reversed while pressed. The outline is black when textToBlack is set and a darker shade of
	 * the color otherwise. Text is black when the color's brightness is above 0.5, else white.
	 */
	@SuppressLint("NewApi")
	private static Button createColorButton(Context activityContext, float surface_w_factor, float surface_h_factor, String displayText, int pickedColor, boolean textToBlack) {
		final int lightColor = DisplayUtil.setColorBrightness(pickedColor, 1.06f);
		final int darkColor = DisplayUtil.setColorBrightness(pickedColor, 0.88f);
		final int lineColor = textToBlack ? Color.BLACK : DisplayUtil.setColorBrightness(pickedColor, 0.67f);

		final GradientDrawable dw1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{lightColor, darkColor});
		// Sizes are in a 720-wide design space: on a 1080 px wide screen the factor is 1.5, giving
		// a 3 px stroke and a 6 px corner radius.
		dw1.setStroke((int) (2 * surface_w_factor), lineColor);
		dw1.setCornerRadius(4 * surface_w_factor);
		final GradientDrawable dw2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{darkColor, lightColor});
		dw2.setStroke((int) (2 * surface_w_factor), lineColor);
		dw2.setCornerRadius(4 * surface_w_factor);

		final StateListDrawable stList = new StateListDrawable();
		// The pressed state must be added before WILD_CARD, because the first matching state wins
		// and WILD_CARD matches every state.
		stList.addState(new int[]{android.R.attr.state_pressed}, dw2);
		stList.addState(StateSet.WILD_CARD, dw1);

		Button button = new Button(activityContext);
		button.setText(displayText);
		if (DisplayUtil.getColorBrightness(pickedColor) > 0.5f) {
			button.setTextColor(Color.BLACK);
		} else {
			button.setTextColor(Color.WHITE);
		}
		button.setPadding(0, 0, 0, 0);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * surface_h_factor);
		button.setTypeface(Typeface.DEFAULT_BOLD);
		// setBackground exists from API 16 on; older levels use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			button.setBackground(stList);
		} else {
			button.setBackgroundDrawable(stList);
		}

		return button;
	}

	/**
	 * The pressed state draws the inverse CloseShape, swapping the square and cross colors. The 67
	 * by 67 button at (620, 177) spans 620 to 687 and 177 to 244 in design units, so it straddles
	 * the frame's top-right corner at (661, 205).
	 */
	@SuppressLint("NewApi")
	private Button createCloseButton(Context activityContext, float surface_w_factor, float surface_h_factor, int pickedColor) {
		CloseShape lightShape = new CloseShape(pickedColor, surface_w_factor, surface_h_factor, true);
		CloseShape darkShape = new CloseShape(pickedColor, surface_w_factor, surface_h_factor, false);

		final StateListDrawable stList = new StateListDrawable();
		stList.addState(new int[]{android.R.attr.state_pressed}, new ShapeDrawable(lightShape));
		stList.addState(StateSet.WILD_CARD, new ShapeDrawable(darkShape));

		Button closeButton = new Button(activityContext);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			closeButton.setBackground(stList);
		} else {
			closeButton.setBackgroundDrawable(stList);
		}
		RelativeLayout.LayoutParams pms = new RelativeLayout.LayoutParams((int) (67 * surface_w_factor), (int) (67 * surface_h_factor));
		pms.setMargins((int) (620 * surface_w_factor), (int) (177 * surface_h_factor), 0, 0);
		closeButton.setLayoutParams(pms);

		return closeButton;
	}

	/**
	 * White card with a border in the dialog color, 601 by 632 design units placed at (60, 205) on
	 * the 720 by 1280 canvas.
	 */
	@SuppressLint("NewApi")
	private static RelativeLayout createDialogFrame(Context activityContext, int pickedColor, float surface_w_factor, float surface_h_factor) {
		final GradientDrawable dw1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.WHITE, Color.WHITE});
		dw1.setStroke((int) (3 * surface_w_factor), pickedColor);
		dw1.setCornerRadius(10 * surface_w_factor);

		RelativeLayout dialogFrame = new RelativeLayout(activityContext);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			dialogFrame.setBackground(dw1);
		} else {
			dialogFrame.setBackgroundDrawable(dw1);
		}
		RelativeLayout.LayoutParams pms = new RelativeLayout.LayoutParams((int) (601 * surface_w_factor), (int) (632 * surface_h_factor));
		pms.setMargins((int) (60 * surface_w_factor), (int) (205 * surface_h_factor), 0, 0);
		dialogFrame.setLayoutParams(pms);

		return dialogFrame;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void addContentView(Context activityContext, RelativeLayout popupLayout, DialogInfo di) {
		final int screenWidth = DisplayUtil.getDisplayWidth(activityContext);
		final int screenHeight = DisplayUtil.getDisplayHeight(activityContext);
		final float surface_w_factor = screenWidth / 720.0f;
		final float surface_h_factor = screenHeight / 1280.0f;

		//Make DialogFrame
		RelativeLayout dialogFrame = createDialogFrame(activityContext, di.color, surface_w_factor, surface_h_factor);
		popupLayout.addView(dialogFrame);

		//make close Icon Button
		Button closeButton = createCloseButton(activityContext, surface_w_factor, surface_h_factor, di.color);
		// Both close buttons use id 1 and the action button id 2; onClick tells them apart by id
		// alone.
		closeButton.setId(1);
		closeButton.setOnClickListener(this);
		popupLayout.addView(closeButton);

		//make middle close button
		Button middleCloseButton = createColorButton(activityContext, surface_w_factor, surface_h_factor, LangResManager.getMessage(getCloseMsgId(di.dialogType)), Color.rgb(162, 162, 162), true);
		RelativeLayout.LayoutParams midClosePms = new RelativeLayout.LayoutParams((int) (295 * surface_w_factor), (int) (58 * surface_h_factor));
		// A notice has a single button, centred at x 212, because (720 - 295) / 2 is about 212.
		// Other types put close at 60 to 355 and the action at 365 to 660, leaving a 10-unit gap.
		if (di.dialogType == DialogType.Notice) {
			midClosePms.setMargins((int) (212 * surface_w_factor), (int) (847 * surface_h_factor), 0, 0);
		} else {
			midClosePms.setMargins((int) (60 * surface_w_factor), (int) (847 * surface_h_factor), 0, 0);
		}
		middleCloseButton.setLayoutParams(midClosePms);
		middleCloseButton.setId(1);
		middleCloseButton.setOnClickListener(this);
		popupLayout.addView(middleCloseButton);

		if (di.dialogType != DialogType.Notice) {
			//make action button
			Button actionButton = createColorButton(activityContext, surface_w_factor, surface_h_factor, getActionName(di), di.color, false);
			RelativeLayout.LayoutParams actionPms = new RelativeLayout.LayoutParams((int) (295 * surface_w_factor), (int) (58 * surface_h_factor));
			actionPms.setMargins((int) (365 * surface_w_factor), (int) (847 * surface_h_factor), 0, 0);
			actionButton.setLayoutParams(actionPms);
			actionButton.setId(2);
			actionButton.setOnClickListener(this);
			popupLayout.addView(actionButton);
		}

		//Title View
		TextView titleView = new TextView(activityContext);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27.0f * surface_h_factor);
		titleView.setTextColor(Color.BLACK);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setText(di.title);
		RelativeLayout.LayoutParams pms = new RelativeLayout.LayoutParams((int) (542 * surface_w_factor), ViewGroup.LayoutParams.WRAP_CONTENT);
		pms.setMargins((int) (93 * surface_w_factor), (int) (228 * surface_h_factor), 0, 0);
		popupLayout.addView(titleView, pms);

		//divide line
		int divMarginTop = (int) (276 * surface_h_factor);
		// Adding 0.5 before truncation rounds the one-unit line: factor 1.5 gives 2 px and factor
		// 0.75 gives 1 px. The second, lighter line sits right below the first.
		int divThickness = (int) (1 * surface_h_factor + 0.5f);
		View divView = new View(activityContext);
		divView.setBackgroundColor(Color.rgb(161, 161, 161));
		RelativeLayout.LayoutParams pms2 = new RelativeLayout.LayoutParams((int) (542 * surface_w_factor), divThickness);
		pms2.setMargins((int) (93 * surface_w_factor), divMarginTop, 0, 0);
		popupLayout.addView(divView, pms2);
		divView = new View(activityContext);
		divView.setBackgroundColor(Color.rgb(216, 216, 216));
		pms2 = new RelativeLayout.LayoutParams((int) (542 * surface_w_factor), divThickness);
		pms2.setMargins((int) (93 * surface_w_factor), divMarginTop + divThickness, 0, 0);
		popupLayout.addView(divView, pms2);

		//Content
		if (di.contentFormat == ContentFormat.Html) {
			WebView contentView = new WebView(activityContext);
			contentView.getSettings().setJavaScriptEnabled(true);
			contentView.getSettings().setLoadWithOverviewMode(true);
			contentView.getSettings().setUseWideViewPort(false);
			contentView.getSettings().setDomStorageEnabled(true);
			contentView.setVerticalScrollBarEnabled(true);
			contentView.setHorizontalScrollBarEnabled(false);
			contentView.getSettings().setBuiltInZoomControls(false);
			contentView.getSettings().setSupportZoom(false);
			contentView.getSettings().setPluginState(WebSettings.PluginState.ON);
			contentView.setBackgroundColor(Color.TRANSPARENT);
			pms = new RelativeLayout.LayoutParams((int) (542 * surface_w_factor), (int) (490 * surface_h_factor));
			pms.setMargins((int) (93 * surface_w_factor), (int) (296 * surface_h_factor), 0, 0);
			popupLayout.addView(contentView, pms);

			String content = di.content;
			// Content that has no html tag in either of these two spellings is treated as a
			// fragment and wrapped in a full page with zero margins and fixed text styling.
			if ((!content.contains("<html")) && (!content.contains("<HTML"))) {
				content = "<!DOCTYPE html><html><head><meta name=\"HandheldFriendly\" content=\"true\"/>"
						+ "<meta name=\"viewport\" content=\"width=device-width, height=device-height, "
						+ "user-scalable=no\"/><style type=\"text/css\"> body { margin-left: 0px; margin-top: 0px; "
						+ "margin-right: 0px; margin-bottom: 0px; } </style></head><body><div style=\"font-size:10pt;color:#3d3d3d\">" + content + "</div></body></html>";
			}
			// Relative references in the content resolve against this base URL.
			contentView.loadDataWithBaseURL("http://localhost", content, "text/html", "utf-8", null);
		} else {
			ScrollView contentScrollView = new ScrollView(activityContext);
			pms = new RelativeLayout.LayoutParams((int) (542 * surface_w_factor), (int) (490 * surface_h_factor));
			pms.setMargins((int) (93 * surface_w_factor), (int) (296 * surface_h_factor), 0, 0);
			popupLayout.addView(contentScrollView, pms);

			TextView contentView = new TextView(activityContext);
			contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25.0f * surface_h_factor);
			contentView.setTextColor(Color.rgb(61, 61, 61));
			contentView.setText(di.content);
			// The text fills the scroll view's width and wraps its height, so long text scrolls
			// inside the fixed area.
			contentScrollView.addView(contentView, (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) ? new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT) : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		//NotToday CheckBox
		LinearLayout.LayoutParams pms3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The same params object is shared by the label and the checkbox so both are centred
		// vertically in the row.
		pms3.gravity = Gravity.CENTER_VERTICAL;
		TextView ntvText = new TextView(activityContext);
		ntvText.setText(LangResManager.getMessage(MsgId.NotToday));
		ntvText.setTextColor(Color.WHITE);
		ntvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22 * surface_h_factor);
		ntvText.setLayoutParams(pms3);

		CheckBox ntvCB = new CheckBox(activityContext);
		ntvCB.setChecked(false);
		// Ticking the box only sets todayBlockCheck; the daily block is written in onDismiss,
		// whichever way the dialog closes.
		ntvCB.setOnCheckedChangeListener(this);
		ntvCB.setLayoutParams(pms3);

		RelativeLayout.LayoutParams ntvLTPms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ntvLTPms.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The row is centred horizontally at y 925, below the buttons, which end at 847 + 58 =
		// 905.
		ntvLTPms.setMargins(0, (int) (925 * surface_h_factor), 0, 0);
		LinearLayout ntvLayout = new LinearLayout(activityContext);
		ntvLayout.setOrientation(LinearLayout.HORIZONTAL);
		ntvLayout.setLayoutParams(ntvLTPms);
		ntvLayout.addView(ntvText);
		ntvLayout.addView(ntvCB);

		popupLayout.addView(ntvLayout);
	}

	/**
	 * Notice falls to the empty default, but no action button is built for that type.
	 */
	private static String getActionName(DialogInfo di) {
		switch (di.dialogType) {
			case WebLanding:
				return LangResManager.getMessage(MsgId.Open);
			case Update:
				return LangResManager.getMessage(MsgId.Update);
			case Download:
				return LangResManager.getMessage(MsgId.Download);
			case Review:
				return LangResManager.getMessage(MsgId.Review);
			default:
				return "";
		}
	}

	/**
	 * Only "page" dialogs whose issuePage matches are offered, in priority order, and each still
	 * passes through every addDialog filter.
	 */
	private void checkPoint(Activity targetActivity, String pageName) {
		if (!configReady) return;
		int len = dialogList.size();
		for (int i = 0; i < len; i++) {
			DialogInfo di = dialogList.get(i);
			if (di.issuePoint.equals("page") && pageName.equals(di.issuePage)) {
				addDialog(targetActivity, di);
			}
		}
	}

	private String axKey;

	/**
	 * Non-null exactly while a dialog is on screen; popupNext uses it as the busy flag.
	 */
	private Dialog currentDialog;
	private DialogInfo currentDialogInfo;
	/**
	 * One slot is enough because only one dialog is shown at a time; onDismiss restores it on the
	 * owner activity.
	 */
	private int lastOrientation;
	private boolean todayBlockCheck;

	/**
	 * Priority-sorted and replaced as a whole on each accepted config.
	 */
	private ArrayList<DialogInfo> dialogList;
	/**
	 * First-in, first-out queue capped by addDialog at three entries together with the dialog on
	 * screen.
	 */
	private ArrayList<DialogInfo> waitingDialogs;
	private boolean initialized;
	private boolean configReady;
	/**
	 * Keeps event 1, event 6 and the queuing of start dialogs to the first accepted config after
	 * each start.
	 */
	private boolean startDialogChecked;
	/**
	 * An Update dialog is queued only when the installed version code is below this: 42 with 40
	 * installed queues it, 42 with 42 installed skips it. Because a missing value becomes 0, no
	 * version passes.
	 */
	private int lastAppVersion;

	private Activity mainActivity;
	private Object dialogListener;
	private Method eventFireMethod;

	/**
	 * A null config clears configReady, so page checks stop until a non-null config arrives.
	 */
	private void updateServerConfigData(JSONObject config) {
		if (!initialized) return;
		configReady = (config != null);
		if (!configReady) return;
		try {
			try {
				// A missing or non-integer value throws and falls back to 0 rather than rejecting
				// the config.
				lastAppVersion = config.getInt("last_app_version");
			} catch (Throwable e) {
				lastAppVersion = 0;
			}
			// A missing "dialogs" array throws JSONException, which skips everything below and
			// goes to the outer catch.
			final JSONArray dialogArray = config.getJSONArray("dialogs");
			updateDialogInfo(dialogArray);

			if ((configReady) && (!startDialogChecked)) {
				startDialogChecked = true;
				fireEvent(1, null);
				// Event 6 fires when parsing left no usable dialogs, for example when every entry
				// failed init.
				if (dialogList.size() == 0) {
					fireEvent(6, null);
				}
				final DialogInfo[] targetDialogs = findDialog("start");
				final int len = targetDialogs.length;
				for (int i = 0; i < len; i++) {
					// Start dialogs are shown over the activity passed at start, not over the
					// current page.
					addDialog(mainActivity, targetDialogs[i]);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Without a "dialogs" array the config is ready only if an earlier one gave a list.
			configReady = (dialogList != null);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (!initialized) return;

		if (todayBlockCheck) {
			DLTime dltNow = new DLTime();
			final String keyDaily = currentDialogInfo.getBaseKey() + ":D";
			PrefUtil.setStrValue(mainActivity, keyDaily, dltNow.toString());
		}

		String issueName = getIssuePageName(currentDialogInfo);
		currentDialogInfo = null;
		currentDialog = null;
		((Dialog) dialog).getOwnerActivity().setRequestedOrientation(lastOrientation);

		fireEvent(5, issueName);

		popupNext();
	}

	/**
	 * Fires event 4 before dismissing. The waiting queue is left intact, so onDismiss goes on to
	 * show the next dialog.
	 */
	private void closeDialog() {
		if (currentDialog != null) {
			fireEvent(4, getIssuePageName(currentDialogInfo));
			currentDialog.dismiss();
			currentDialog = null;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		closeDialog();
	}

	/**
	 * The close label is OK for notices, Close for landing, update and review, and Cancel for
	 * download and any other type.
	 */
	private static MsgId getCloseMsgId(DialogType dialogType) {
		switch (dialogType) {
			case WebLanding:
			case Update:
			case Review:
				return MsgId.Close;
			case Notice:
				return MsgId.OK;
			case Download:
			default:
				return MsgId.Cancel;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case 1: //close
				closeDialog();
				break;
			case 2: //action
				boolean needClose = false;
				switch (currentDialogInfo.dialogType) {
					case WebLanding:
						needClose = actionWebLanding();
						break;
					case Update:
						needClose = actionUpdate();
						break;
					case Download:
						needClose = actionDownload();
						break;
					case Review:
						needClose = actionReview();
						break;
					default:
						break;
				}
				// When the action fails the dialog stays open, so the user can retry or close it.
				if (needClose) {
					waitingDialogs.clear();
					currentDialog.dismiss();
					currentDialog = null;
				}
				break;
		}
	}

	/**
	 * A null landing, or one without "://", falls back to the market details URI for this app's
	 * own package. If no app can open the intent, startActivity throws; a toast is shown only for
	 * the one landing prefix checked below.
	 */
	private boolean actionUpdate() {
		String targetLanding = (currentDialogInfo.dialogLanding == null || !currentDialogInfo.dialogLanding.contains("://"))
				? "market://details?id=" + mainActivity.getPackageName() : currentDialogInfo.dialogLanding;

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetLanding));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mainActivity.startActivity(intent);
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			if ((currentDialogInfo.dialogLanding != null)
					&& currentDialogInfo.dialogLanding.startsWith("tstore://")) {
				Toast.makeText(mainActivity, LangResManager.getMessage(MsgId.NoTStore), Toast.LENGTH_LONG).show();
			}
			return false;
		}
	}

	/**
	 * Same landing rule as actionUpdate: without a scheme separator it opens this package's market
	 * details page.
	 */
	private boolean actionReview() {
		String targetLanding = (currentDialogInfo.dialogLanding == null || !currentDialogInfo.dialogLanding.contains("://"))
				? "market://details?id=" + mainActivity.getPackageName() : currentDialogInfo.dialogLanding;

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetLanding));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mainActivity.startActivity(intent);
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			if ((currentDialogInfo.dialogLanding != null)
					&& currentDialogInfo.dialogLanding.startsWith("tstore://")) {
				Toast.makeText(mainActivity, LangResManager.getMessage(MsgId.NoTStore), Toast.LENGTH_LONG).show();
			}
			return false;
		}
	}

	/**
	 * Opens the landing exactly as configured, with no fallback and no toast on failure.
	 */
	private boolean actionWebLanding() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentDialogInfo.dialogLanding));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mainActivity.startActivity(intent);
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Opens the configured landing and shows the same toast as the update path when that prefix
	 * cannot be handled.
	 */
	private boolean actionDownload() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentDialogInfo.dialogLanding));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mainActivity.startActivity(intent);
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			if ((currentDialogInfo.dialogLanding != null)
					&& currentDialogInfo.dialogLanding.startsWith("tstore://")) {
				Toast.makeText(mainActivity, LangResManager.getMessage(MsgId.NoTStore), Toast.LENGTH_LONG).show();
			}
			return false;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		this.todayBlockCheck = isChecked;
	}

	//fire events
	private void fireEvent(int event, Object data) {
		// Without a listener no events are reported.
		if (dialogListener == null) return;
		// The listener's class must expose a public handleDialogEvent(Integer, Object). If the
		// lookup fails, the event is dropped and the lookup is retried on the next event, since
		// the field stays null.
		if (eventFireMethod == null) {
			try {
				eventFireMethod = dialogListener.getClass().getMethod("handleDialogEvent", Integer.class, Object.class);
			} catch (Throwable e) {
				e.printStackTrace();
				return;
			}
		}
		try {
			// The int event is boxed to Integer to match the looked-up signature; exceptions from
			// the listener are logged and swallowed.
			eventFireMethod.invoke(dialogListener, event, data);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws a rounded square inset from the drawable's bounds with an X of two rounded bars over
	 * it; inverse swaps the square and cross colors for the pressed state.
	 */
	class CloseShape extends Shape {
		private RectF myRect = new RectF(0, 0, 0, 0);
		private RectF lineRect = new RectF(0, 0, 0, 0);

		private float widthRatio;
		private float heightRatio;
		private int shapeColor;
		private int crossColor;
		private boolean inverse;

		public CloseShape(int shapeColor, float widthRatio, float heightRatio, boolean inverse) {
			super();
			this.shapeColor = shapeColor;
			this.widthRatio = widthRatio;
			this.heightRatio = heightRatio;
			this.inverse = inverse;
			// The cross is black on very bright colors, with brightness above 0.8, and white
			// otherwise.
			crossColor = DisplayUtil.getColorBrightness(shapeColor) > 0.8 ? Color.BLACK : Color.WHITE;
		}

		@Override
		public void draw(Canvas canvas, Paint paint) {
			paint.setColor(inverse ? crossColor : shapeColor);

			myRect.left = 15 * widthRatio;
			myRect.top = 15 * heightRatio;
			// Insets both sides by the same margin. For a 67 px shape at factor 1 the square spans
			// 15 to 52, so it is 37 px wide.
			myRect.right = myRect.left + getWidth() - myRect.left * 2.0f;
			myRect.bottom = myRect.top + getHeight() - myRect.top * 2.0f;

			final float roundX = 8 * widthRatio;
			final float roundY = 8 * heightRatio;
			float linePadWidth = 3 * widthRatio;
			// The bar is inset 7/37 of the square's width on each side: for the 37 px square that
			// is 7 px, giving a bar from 22 to 45 that is 6 px thick.
			float lPad = myRect.width() * 7 / 37;
			canvas.drawRoundRect(myRect, roundX, roundY, paint);
			lineRect.set(myRect.left + lPad, myRect.top + myRect.height() / 2.0f - linePadWidth, myRect.right - lPad, myRect.top + myRect.height() / 2.0f + linePadWidth);
			// Rotating by 45 and then by -90 about the centre draws the same bar at two right
			// angles, forming the X.
			canvas.rotate(45, getWidth() / 2.0f, getHeight() / 2.0f);
			paint.setColor(inverse ? shapeColor : crossColor);
			canvas.drawRoundRect(lineRect, linePadWidth, linePadWidth, paint);
			canvas.rotate(-90, getWidth() / 2.0f, getHeight() / 2.0f);
			paint.setColor(inverse ? shapeColor : crossColor);
			canvas.drawRoundRect(lineRect, linePadWidth, linePadWidth, paint);
		}
	}
}
