/*
 * Shows a "half" ad in a full-screen translucent dialog and reports what happens to it to a
 * listener of any type. A host drives it through the numbered commands of sendCommand. Loading
 * builds an APAdInfo from JSON options and starts an APAdLoader, whose events come back through
 * handleSingleEvent. A successful load sets hasAd, which displayAd needs and uses up. Display
 * locks the activity to portrait, lays out the ad pager with its close, next and, for popups,
 * color buttons, then shows the dialog and sends beacons. Closing from the UI or from the loader
 * goes through closeDialog, which reports onClosedAd once and calls stop to restore orientation,
 * dismiss the dialog and release the loader, while command 3 calls stop with no event.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.admixer.Command;
import com.admixer.DelayedCommand;
import com.admixer.DisplayUtil;
import com.admixer.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class APAdHalf implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, Command.OnCommandCompletedListener, APSingleEventListener
{
	private static APAdHalf currentHalfAd;
	/**
	 * Options of the current load; displayAd reads closeDelay, isSetBackgroundAlpha and the popup
	 * settings from it, and stop clears it.
	 */
	private APAdInfo adInfo;
	/**
	 * Set by a successful load and cleared by displayAd and stop, so each loaded ad can be shown
	 * at most once.
	 */
	private boolean hasAd;
	private Dialog dialog;
	private ImageButton closeButton;
	/**
	 * Pending timer that reveals the close button; kept so stop can cancel it before it fires
	 * after teardown.
	 */
	private DelayedCommand showCloseCommand;
	/**
	 * Visible window area of the activity, captured at load time and handed both to the loader and
	 * to the pager that displayAd builds.
	 */
	private Rect displayFrame;

	Activity activity;
	/**
	 * Any object; it is reached only through reflection in fireEvent, so it needs no interface,
	 * just a public handleAdPackHalfAdEvent method.
	 */
	private Object listener;
	APAdLoader adLoader;
	/**
	 * Pager created at each display from the loader; its scale ratio and goods size drive every
	 * layout size below.
	 */
	APAdPager adPager;
	/**
	 * Next button of the current layout, kept so checkControlState can change its visibility after
	 * each page change.
	 */
	private View nextView;
	
	/**
	 * Starts true so closing before any display reports nothing; displayAd sets it false and
	 * closeDialog sets it back, giving one onClosedAd per display.
	 */
	private boolean closeFired = true;
	
	// -100 until displayAd saves the activity's orientation, so a stop before any display leaves
	// the orientation alone.
	private int lastOrientation = -100;
	
	/**
	 * Dispatches host commands by number: 1 sets the listener, 2 loads with (Activity,
	 * JSONObject), 3 stops, 4 displays and returns a Boolean, 5 returns the loader's result data
	 * and 6 returns the request duration as a string. Unknown numbers, and 5 or 6 before a load or
	 * after stop, return null.
	 */
	public Object sendCommand(int command, Object arg1, Object arg2) {
		
		switch (command)
		{
			case 1 :
				listener = arg1;
				break;
			case 2 :
			{
				// Casts without checks: arg1 must be an Activity and arg2 a JSONObject, or a
				// ClassCastException reaches the caller.
				Activity ac = (Activity)arg1;
				JSONObject jsonOption = (JSONObject)arg2;
				
				APAdInfo ai = new APAdInfo();
				ai.isBanner = false;
				ai.adShape = "3";
				
				// Options are read in order; a JSONException, for example from a missing app_code,
				// skips the remaining options, yet loading still goes ahead with whatever was set.
				try 
				{
					ai.appCode = jsonOption.getString("app_code");
					// Reset to zero so the close button shows at once unless close_delay is given.
					ai.closeDelay = 0;
					
					if (jsonOption.has("rtb_type"))
					{
						ai.rtbType = jsonOption.getInt("rtb_type");
					}
					
					if (jsonOption.has("close_delay"))
					{
						ai.closeDelay = jsonOption.getInt("close_delay");
					}

					
					if (jsonOption.has("log_level"))
					{
						// Used as an ordinal of Logger.LogLevel, so it must lie within that enum's
						// range; the catch below only covers JSONException.
						int l = jsonOption.getInt("log_level");
						
						Logger.setLogLevel(Logger.LogLevel.values()[l]);
					}
					
					
					if (jsonOption.has("use_background_alpha"))
					{
						ai.isSetBackgroundAlpha = jsonOption.getBoolean("use_background_alpha");
					}
					
					if (jsonOption.has("half_ad_type"))
					{
						int halfAdType = jsonOption.getInt("half_ad_type");
						// The same ordinal rule applies to half_ad_type and APAdInfo.HalfAdType.
						APAdInfo.HalfAdType type = APAdInfo.HalfAdType.values()[halfAdType];
						if (type != null)
						{
							ai.setHalfAdType(type);
						}
						if (ai.halfAdType.equals(APAdInfo.HalfAdType.Popup)) {
							// popup_option is optional; without it setHalfAdPopupOption is still
							// called, with null.
							JSONObject jsonPopupOpt = null;
							if (jsonOption.has("popup_option")) {
								jsonPopupOpt = jsonOption.getJSONObject("popup_option");
							}
							ai.setHalfAdPopupOption(jsonPopupOpt);
						}
					}
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				
				// The options parsed above are dropped while a loader exists; a new load is
				// possible only after stop has released it.
				if (adLoader != null) {
					Logger.writeLog(Logger.LogLevel.Debug, "AdPack HalfAd Already Loaded (2)");
					return null;
				}
				
				adInfo = ai;
				
				ai.isBanner = false;
				ai.adShape = "3";
				activity = ac;
				
				// The loader gets the application context, while the activity itself is kept in
				// the field for display and for opening clicked URLs.
				adLoader = new APAdLoader(ac.getApplicationContext(), ai);			
				adLoader.setSingleEventListener(this);
				displayFrame  = new Rect();
				// The frame is measured once here, at load time; displayAd reuses this rectangle
				// rather than measuring again.
				ac.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
				
				// The requested ad size is a fixed 300 by 250 box.
				Rect r = new Rect(0,0,300,250);
				adLoader.setAdRect(r);
				adLoader.setDisplayFrame(displayFrame);
				adLoader.startRequest();
			}			
			break;
			case 4 :
			{
				return displayAd();	
			}
			case 3 :
				stop();
				break;			
			case 5:
				{
					if (adLoader != null)
					{
						return adLoader.getResultData();
					}
				}
				break;
			case 6:
				if (adInfo != null)
				{
					// A request that started but has no end time reports "-1"; otherwise end minus
					// start, so start 1000 and end 1350 give "350", and 0 when neither time is
					// set.
					if (adInfo.adRequestStartTime > 0 && adInfo.adRequestEndTime == 0)
					{
						return Long.toString(-1);	
					}
					
					return Long.toString(adInfo.adRequestEndTime - adInfo.adRequestStartTime);
				}
				break;
		}

		return null;
	}

	private void setListener(Object l) {
		listener = l;
	}
	
	/**
	 * Looks the callback up by reflection on each call: a public handleAdPackHalfAdEvent(Object,
	 * String, Integer, Object) on the listener's class, receiving this instance, the event name,
	 * the code boxed as Integer and the data. A missing method or any Throwable from inside the
	 * callback is caught and printed, so listener errors never reach the ad flow.
	 */
	final void fireEvent(String name, int code, Object data) {

		if (listener == null)
		{
			return;
		}

		try
		{
			Class<?> clazz = listener.getClass();
			Method method = clazz.getMethod("handleAdPackHalfAdEvent", Object.class, String.class, Integer.class, Object.class);

			method.invoke(listener, this, name, code, data);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	
	/**
	 * Same option parsing as command 2 of sendCommand, then hands the result to loadAd(Activity,
	 * APAdInfo); keep both in step when adding options.
	 */
	private void loadAd(Activity ac, JSONObject jsonOption) {
		APAdInfo ai = new APAdInfo();
		ai.isBanner = false;
		ai.adShape = "3";
		
		try 
		{
			ai.appCode = jsonOption.getString("app_code");
			ai.closeDelay = 0;
			
			if (jsonOption.has("rtb_type"))
			{
				ai.rtbType = jsonOption.getInt("rtb_type");
			}
			
			if (jsonOption.has("close_delay"))
			{
				ai.closeDelay = jsonOption.getInt("close_delay");
			}

			
			if (jsonOption.has("log_level"))
			{
				int l = jsonOption.getInt("log_level");
				
				Logger.setLogLevel(Logger.LogLevel.values()[l]);
			}
			
			
			if (jsonOption.has("use_background_alpha"))
			{
				ai.isSetBackgroundAlpha = jsonOption.getBoolean("use_background_alpha");
			}
			
			if (jsonOption.has("half_ad_type"))
			{
				int halfAdType = jsonOption.getInt("half_ad_type");
				APAdInfo.HalfAdType type = APAdInfo.HalfAdType.values()[halfAdType];
				if (type != null)
				{
					ai.setHalfAdType(type);
				}
				if (ai.halfAdType.equals(APAdInfo.HalfAdType.Popup)) {
					JSONObject jsonPopupOpt = null;
					if (jsonOption.has("popup_option")) {
						jsonPopupOpt = jsonOption.getJSONObject("popup_option");
					}
					ai.setHalfAdPopupOption(jsonPopupOpt);
				}
			}
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		loadAd(ac, ai);
	}
	
	/**
	 * Starts the one request this instance allows; a second call while a loader exists only logs.
	 * The fields set here (adInfo, activity, adLoader, displayFrame) are what displayAd later
	 * depends on.
	 */
	private void loadAd(Activity ac, APAdInfo ai) {
		if (adLoader != null) {
			Logger.writeLog(Logger.LogLevel.Debug, "AdPack HalfAd Already Loaded (2)");
			return;
		}
		
		adInfo = ai;
		
		ai.isBanner = false;
		ai.adShape = "3";
		activity = ac;
		
		adLoader = new APAdLoader(ac.getApplicationContext(), ai);			
		adLoader.setSingleEventListener(this);
		displayFrame  = new Rect();
		ac.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
		
		Rect r = new Rect(0,0,300,250);
		adLoader.setAdRect(r);
		adLoader.setDisplayFrame(displayFrame);
		adLoader.startRequest();
	}
	
	/**
	 * Shows the loaded ad and returns true, or returns false when no ad is ready. It clears hasAd
	 * first, so a second call without a new load fails. It then builds the dialog content inline,
	 * just as createAdDialog and its layout helpers do, shows the dialog, reports onDisplayedAd
	 * and sends beacons.
	 */
	@SuppressLint("InlinedApi")
	private boolean displayAd(){
		
		int i;
		int webViewCount;
		int pagerSize;
		APAdWebView item;
		
		Logger.writeLog(Logger.LogLevel.Debug, "AdPack HalfAd try to display");
		
		if(!hasAd) {
			Logger.writeLog(Logger.LogLevel.Debug, "AdPack HalfAd has no ad");
			return false;
		}
		
		hasAd = false;
		
		// The current requested orientation is saved for stop to restore, and portrait is forced
		// while the ad is up.
		lastOrientation = activity.getRequestedOrientation();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Full-screen translucent theme; the content layout centers the ad inside it. Cancel and
		// dismiss both route to closeDialog.
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

		Context context = activity.getApplicationContext();	
		
		dialog.setOnDismissListener(this);
		dialog.setOnCancelListener(this);

		adPager = new APAdPager(context,displayFrame);
		adPager.setAdLoader(adLoader);
		
		// Only ImpType Half gets a layout; for any other type retval becomes null and the dialog
		// is given null content.
		APAdLoader.ImpType impType = adLoader.getImpType();
		
		RelativeLayout container;
		RelativeLayout.LayoutParams rlParams;
		
		float scaleRatio;
		// Basic draws the pager with a close button; any other half ad type takes the popup
		// branch, with a bar of color buttons under the ad.
		boolean bBasic = adPager.adLoader.adInfo.halfAdType.equals(APAdInfo.HalfAdType.Basic);		
		RelativeLayout retval = new RelativeLayout(context);
		switch (impType)
		{
			case Half:
			{
				if (bBasic) {
					// Scaled ad size is the pager's goods size times its scale ratio, truncated;
					// for example 300 by 250 at ratio 2.0 gives a 600 by 500 box centered in the
					// dialog.
					scaleRatio = adPager.getScaleRatio(adPager.adLoader.getImpType());			
					int scaleWidth = (int) (adPager.goodsWidth * scaleRatio);
					int scaleHeight = (int) (adPager.goodsHeight * scaleRatio);
					
					rlParams = new RelativeLayout.LayoutParams(scaleWidth, scaleHeight);
					rlParams.addRule(RelativeLayout.CENTER_IN_PARENT); 
					
					context = retval.getContext();
					
					container = new RelativeLayout(context);
					
					retval.addView(container, rlParams);
					
					// scale controls up on large and xlarge screens
					int screenLayout = container.getContext().getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
					// fRatio is 1.0 for small and normal screens, 1.5 for large and 2.0 for any
					// larger size class, and multiplies every dp size below.
					float fRatio = 1.0f;
					
					if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE)
					{
						fRatio = 1.5f;
					}
					else if (screenLayout > Configuration.SCREENLAYOUT_SIZE_LARGE)
					{
						fRatio = 2.0f;
					}
					
					// MATCH_PARENT and FILL_PARENT share one value; the SDK check only picks the
					// constant name.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
					{
						container.addView(adPager, new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
					}
					else
					{
						container.addView(adPager, new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
					}
					
					int top = DisplayUtil.PixelFromDP(context, (int)(15 * fRatio));
					int right = DisplayUtil.PixelFromDP(context, (int)(5 * fRatio));
					int bottom = DisplayUtil.PixelFromDP(context, (int)(5 * fRatio));
					int left = DisplayUtil.PixelFromDP(context, (int)(15 * fRatio));
					
					// The touch area is 20dp of icon plus the padding each way: 20 + 5 + 15 = 40dp
					// square at fRatio 1.0; at 1.5 the truncated parts 30, 7 and 22 give 59dp.
					int minWidth = DisplayUtil.PixelFromDP(context, (int)(20 * fRatio)) + right + left;
					int minHeight = DisplayUtil.PixelFromDP(context, (int)(20 * fRatio)) + top + bottom;
					
					rlParams = new RelativeLayout.LayoutParams(minWidth, minHeight);
					// Pinned to the top-right corner of the ad box.
					rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);         
					this.closeButton = createCloseButton(false);
					// setPadding takes left, top, right, bottom, so these land as 15dp left, 5dp
					// top, 5dp right and 15dp bottom, each times fRatio.
					this.closeButton.setPadding(top, right, bottom, left);
					
					container.addView(this.closeButton, rlParams);
					
					Button nextDiaButton = createNextButton(false);
					
					// The next button is 126 by 126 times scaleRatio, centered at the bottom and
					// raised by half of 124 times scaleRatio; at ratio 2.0 that is 252 by 252 px
					// with a 124 px bottom margin.
					rlParams = new RelativeLayout.LayoutParams((int)(126*scaleRatio), (int)(126*scaleRatio));
					rlParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					rlParams.setMargins(0, 0, 0, (int)(124*scaleRatio/2));
					
					container.addView(nextDiaButton, rlParams);
					// Kept so checkControlState can hide the button when the pager has no further
					// page.
					this.nextView = nextDiaButton;
				} else {
					Logger.writeLog(Logger.LogLevel.Debug, "AdPack HalfAd Popup");
					
					context = retval.getContext();
					
					scaleRatio = adPager.getScaleRatio(adPager.adLoader.getImpType());			
					int scaleWidth = (int) (adPager.goodsWidth * scaleRatio);
					int scaleHeight = (int) (adPager.goodsHeight * scaleRatio);
					// The popup's button bar is 12 percent of the scaled ad height, truncated: 500
					// px gives 60 px.
					int btnFrameHeight = (int) (scaleHeight * 0.12);
					
					// scale controls up on large and xlarge screens
					int screenLayout = context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
					float fRatio = 1.0f;
					if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE)
					{
						fRatio = 1.5f;
					}
					else if (screenLayout > Configuration.SCREENLAYOUT_SIZE_LARGE)
					{
						fRatio = 2.0f;
					}
					
					
					// keep the button frame at least 55dp (scaled) high
					float ratioMinButtonFrame = fRatio * 55;
					// The bar height is compared in dp: if 60 px converts to 30dp, that is under
					// 55 at fRatio 1.0, so the bar is set to 55dp converted back to pixels.
					float minButtonFrame = DisplayUtil.DPFromPixel(context, btnFrameHeight);
					if (minButtonFrame < ratioMinButtonFrame) {
						btnFrameHeight = DisplayUtil.PixelFromDP(context, ratioMinButtonFrame);
					}
					
					RelativeLayout frame = new RelativeLayout(context);
					// The outer frame holds ad plus bar: scaleWidth by scaleHeight +
					// btnFrameHeight, centered in the dialog.
					rlParams = new RelativeLayout.LayoutParams(scaleWidth, scaleHeight + btnFrameHeight);
					rlParams.addRule(RelativeLayout.CENTER_IN_PARENT); 
					retval.addView(frame, rlParams);
					
					container = new RelativeLayout(context);
					// Alpha 204 of 255 gives the container an 80 percent opaque black backing.
					int rgb = Color.argb(204, 0, 0, 0);
					container.setBackgroundColor(rgb);
					LinearLayout.LayoutParams llParams;
					
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
					{
						llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					}
					else
					{
						llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
					}
					
					llParams.weight = 1;
					llParams.setMargins(0, 0, 0, 0);
					
					frame.addView(container, llParams);
					
					// The pager fills the width but is only scaleHeight tall at the top, leaving
					// the bottom btnFrameHeight for the button bar.
					container.addView(adPager, new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, scaleHeight));
					
					Button nextDiaButton = createNextButton(false);
					
					rlParams = new RelativeLayout.LayoutParams((int)(126*scaleRatio), (int)(126*scaleRatio));
					rlParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					// Adding btnFrameHeight to the Basic offset keeps the next button at the same
					// height above the ad's bottom edge as in the Basic layout.
					rlParams.setMargins(0, 0, 0, (int)(btnFrameHeight + 124*scaleRatio/2));
					
					container.addView(nextDiaButton, rlParams);
					this.nextView = nextDiaButton;
				
	    			RelativeLayout buttonFrame = new RelativeLayout(context);
	    			// Requires halfAdPopupOption to be set for popup types; its button frame color
	    			// paints the bar, which is aligned to the container bottom under the pager.
	    			buttonFrame.setBackgroundColor(adPager.adLoader.adInfo.halfAdPopupOption.getButtonFrameColor());
	    			rlParams = new RelativeLayout.LayoutParams(scaleWidth, btnFrameHeight);
	    			
					rlParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					rlParams.setMargins(0, 0, 0, 0);
					
					container.addView(buttonFrame, rlParams);
					
					// button 
					
					int btnAreaSidePadding = (int) (20*scaleRatio);
					// With a right button the side gap is 20 times scaleRatio; with only the left
					// button it is (scaleWidth + 60) / 4, used as left padding and as the button's
					// right margin, which narrows and centers the single button: a 600 px bar
					// gives 165 px on each side and a 270 px button.
					if (adPager.adLoader.adInfo.halfAdPopupOption.isUseRightButton == false) {
						btnAreaSidePadding = (scaleWidth+60)/4;
					}
					LinearLayout btnArea = new LinearLayout(context);
					btnArea.setOrientation(LinearLayout.HORIZONTAL);
					// Top and bottom padding are 20 raw pixels, not scaled by density or ratio.
					btnArea.setPadding(btnAreaSidePadding, 20, 0, 20); 
					buttonFrame.addView(btnArea, new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
					
					
					Button leftButton = createColorButton(context, scaleRatio, 
							adPager.adLoader.adInfo.halfAdPopupOption.getLeftButtonText(), 
							adPager.adLoader.adInfo.halfAdPopupOption.getLeftButtonColor(), false);
					
					// Each popup button reports its own event before closing, so the listener gets
					// the click and then onClosedAd.
					leftButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							fireEvent("onLeftButtonClicked", 0, null);
							closeDialog();
						}
					});
					
					// Zero width with weight 1 makes the buttons share the bar width equally; the
					// right button reuses these params, right margin included.
					llParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT);
					llParams.weight = 1.0f;		
					
					llParams.setMargins(0, 0, btnAreaSidePadding, 0);
					btnArea.addView(leftButton, llParams);
					
					if (adPager.adLoader.adInfo.halfAdPopupOption.isUseRightButton) {
						Button rightButton = createColorButton(context, scaleRatio,
								adPager.adLoader.adInfo.halfAdPopupOption.getRightButtonText(),
								adPager.adLoader.adInfo.halfAdPopupOption.getRightButtonColor(), false);
						
						rightButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								fireEvent("onRightButtonClicked", 0, null);
								closeDialog();
							}
						});
						
						btnArea.addView(rightButton, llParams);
					}
					
				}
			}		
			break;
			default: 
				retval = null;
			break;
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			dialog.setContentView(retval, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		else
		{
			dialog.setContentView(retval, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
		
		// hide the close button until the configured delay has passed
		if(adInfo.closeDelay != 0 && closeButton != null)
		{
			closeButton.setVisibility(View.INVISIBLE);
			// The close button is created only by the Basic layout; a DelayedCommand tagged 1
			// reveals it through onCommandCompleted after closeDelay.
			showCloseCommand = new DelayedCommand(adInfo.closeDelay);
			showCloseCommand.setTag(1);
			showCloseCommand.setOnCommandResult(this);
			showCloseCommand.execute();
		}
		
		// Sets the next button's starting visibility for the first page.
		checkControlState();
		
		// Dims the area behind the ad with black at alpha 150 of 255.
		if (adInfo.isSetBackgroundAlpha) {
			ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
			colorDrawable.setAlpha(150);
			dialog.getWindow().setBackgroundDrawable(colorDrawable);
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		
		// Only popups use isDisableBackKey: when it is true the dialog is not cancelable, so the
		// back key does not close it; Basic dialogs keep the default.
		if (adLoader.adInfo.halfAdType.equals(APAdInfo.HalfAdType.Popup) &&
				adLoader.adInfo.halfAdPopupOption != null) {
			Logger.writeLog(Logger.LogLevel.Debug,
					"AdPack HalfAd DisableBackKey : "+ 
					String.valueOf(adLoader.adInfo.halfAdPopupOption.isDisableBackKey));			
			dialog.setCancelable(!adLoader.adInfo.halfAdPopupOption.isDisableBackKey);
		}
			
		dialog.show();
		
		// Set only after show, so from now on a close reports onClosedAd once.
		closeFired = false;
		fireEvent("onDisplayedAd", 0, null);
		
		webViewCount = adLoader.getWebViewCount();
		pagerSize = adLoader.getPageSize();
		
		// Beacons go to the first min(pagerSize, webViewCount) web views, whichever bound is
		// reached first: with 3 pages and 2 web views, items 0 and 1.
		for(i = 0; i < pagerSize && i != webViewCount; i++) {
			item = adLoader.webViewItems.get(i).webView;
			
			sendBeacon(item);
		}
		
		Logger.writeLog(Logger.LogLevel.Debug, "AdPack HalfAd displayed");
		
		return true;
	}
	
	/**
	 * Skips the beacon once the loader has been released.
	 */
	private void sendBeacon(WebView webView) {
		if (adLoader == null) return;
		
		APAdLoader.sendBeacon(webView);
	}
	
	/**
	 * Ends one load and its display; it returns at once when no loader exists, so calls after the
	 * release do nothing. Orientation is restored only when displayAd saved one, per-ad state is
	 * cleared at once, and the listener is cleared last, so any closing event must be fired before
	 * calling this, as closeDialog does.
	 */
	private void stop()	{
		if (adLoader == null) return;
		
		if (activity != null && lastOrientation != -100) {
			try 
			{
				activity.setRequestedOrientation(lastOrientation);
			}
			catch (Throwable t) {
			
			}
			lastOrientation = -100;
		}
		
		Logger.writeLog(Logger.LogLevel.Debug, "AdPack HalfAd stopped");
		
		// release the loader on the UI thread
		final APAdHalf currentInstance = this;
		if (activity != null) {
			// The loader is released later, on the UI thread. Until that task runs, adLoader stays
			// non-null, and a new load is still refused; a task posted by a repeated stop finds it
			// released already.
			activity.runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					if (currentInstance.adLoader == null) return;
					currentInstance.adLoader.stopRequest();
					currentInstance.adLoader = null;
					currentInstance.activity = null;
				}
			});
		}
		
		// Cleared at once, so a display request made before the loader's release still fails on
		// hasAd.
		adInfo =  null;
		hasAd = false;
		
		if (dialog != null)
		{
			// Listeners are removed before dismiss so that dismissing does not call onDismiss and
			// re-enter closeDialog and stop.
			dialog.setOnCancelListener(null);
			dialog.setOnDismissListener(null);
			dialog.dismiss();
			dialog = null;
		}
		
		if(showCloseCommand != null)
		{
			// Cancelled so the close-button reveal cannot fire after teardown.
			showCloseCommand.cancel();
			showCloseCommand = null;
		}
		
		// Cleared last; events fired after this point reach no one.
		listener = null;
	}
	
	/**
	 * Tag 1 is the close-delay timer started by displayAd or createAdDialog; it makes the close
	 * button visible and drops the finished command.
	 */
	@Override
	public void onCommandCompleted(Command cmd) {
		if(cmd.getTag() == 1)
		{
			closeButton.setVisibility(View.VISIBLE);
			showCloseCommand = null;
		}
	}
	
	/**
	 * Loader events: 1 is load completion with arg1 as the result code and data as the message, 4
	 * asks to close, and 2 is an ad click with data as the URL to open. Other events are ignored.
	 */
	@Override
	public void handleSingleEvent(int event, int arg1, int arg2, Object data) {
		switch (event)
		{
			case 1 :
				handleLoadCompleted(arg1, (String)data);
				break;
			case 4 :
				closeDialog();
				break;
			case 2 :
				String url = (String)data;
				
				// Opens the URL with the stored activity, then reports onClickedAd.
				APConfig.openUrl(activity, url);
				fireEvent("onClickedAd", 0, null);
				break;
			default :
				break;
		}
	}


	private void handleLoadCompleted(final int code, String message) {
		// Without a listener the result is not reported, yet a received ad can still be displayed.
		if(code == 0) hasAd = true;
		if(listener != null) {
			// Code 0 is success and reports onReceviedAd; any other code is passed on as the event
			// code, with the message as data.
			if(code == 0) {
				Logger.writeLog(Logger.LogLevel.Debug, "AdPack HalfAd received ad");
				fireEvent("onReceviedAd", 0, null);
			}
			else{
				Logger.writeLog(Logger.LogLevel.Debug, "AdPack HalfAd failed to receive ad");
				fireEvent("onFailedToReceiveAd", code, message);
			}
		}
	}
	
	/**
	 * A back-key or outside-touch cancel is handled like any other close.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		Logger.writeLog(Logger.LogLevel.Debug, "AdPack HalfAd dialog canceled");		
		closeDialog();
	}
	
	/**
	 * Shared close path for buttons, cancel, dismiss and loader close events: onClosedAd fires
	 * only if a display has armed closeFired, then stop tears everything down. A second call finds
	 * closeFired true and reports nothing.
	 */
	final void closeDialog()
	{
		if (closeFired == false)
		{				
			closeFired = true;
			fireEvent("onClosedAd", 0, null);
		}
		stop();
	}

	
	/**
	 * Dismissal by any means other than stop, which detaches this listener first, also ends up in
	 * closeDialog.
	 */
	@Override
	public void onDismiss(DialogInterface arg0) {
		Logger.writeLog(Logger.LogLevel.Debug, "AdPack HalfAd dialog dismissed");
		closeDialog();
	}
	
	/**
	 * Builds the dialog as displayAd does inline, but through createControlLayout, and sets up the
	 * close delay and next-button state. It neither shows the dialog nor changes orientation,
	 * hasAd or closeFired.
	 */
	private Dialog createAdDialog(APAdLoader loader)	{
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

		Context context = activity.getApplicationContext();
		
		dialog.setOnDismissListener(this);
		dialog.setOnCancelListener(this);

		adPager = new APAdPager(context, displayFrame);
		adPager.setAdLoader(loader);

		RelativeLayout container = createControlLayout(adLoader.getImpType(), adPager);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			dialog.setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		else
		{
			dialog.setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
		
		// hide the close button until the configured delay has passed
		if(adInfo.closeDelay != 0 && closeButton != null)
		{
			closeButton.setVisibility(View.INVISIBLE);
			showCloseCommand = new DelayedCommand(adInfo.closeDelay);
			showCloseCommand.setTag(1);
			showCloseCommand.setOnCommandResult(this);
			showCloseCommand.execute();
		}
		
		checkControlState();

		return dialog;
	}

	/**
	 * Returns a layout only for ImpType Half, using makeHalfControlLayout for Basic and
	 * makeHalfPopupControlLayout otherwise; any other type yields null.
	 */
	private RelativeLayout createControlLayout(APAdLoader.ImpType impType, APAdPager adPager) {
		RelativeLayout retval;
		Context context = activity.getApplicationContext();

		boolean bBasic = adPager.adLoader.adInfo.halfAdType.equals(APAdInfo.HalfAdType.Basic);
		switch (impType)
		{
			case Half:
			{
				retval = new RelativeLayout(context);			
				if (bBasic) {
					makeHalfControlLayout(retval, adPager);
				} else {					
					makeHalfPopupControlLayout(retval, adPager);
				}
			}		
			break;
			default: 
				retval = null;
			break;
		}

		return retval;
	}
	
	/**
	 * Close icon from ImageResource, tinted gray with SRC_IN so only its opaque pixels take the
	 * color; the transparent background and FIT_XY stretch the image into the padded box set by
	 * the caller. A click closes through closeDialog.
	 */
	private ImageButton createCloseButton(boolean isBottomAd) {
		ImageButton button;
		
		button = new ImageButton(activity.getApplicationContext());

		BitmapDrawable image;
		// The BitmapDrawable constructor that takes Resources is used above DONUT; the older one
		// is the fallback.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT)
		{
			image = new BitmapDrawable(activity.getApplicationContext().getResources(), ImageResource.getCloseButtonImage());
		}
		else
		{
			image = new BitmapDrawable(ImageResource.getCloseButtonImage());
		}
		
		image.setColorFilter(Color.parseColor("#a4a4a4"), PorterDuff.Mode.SRC_IN);
		
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setImageDrawable(image);
		button.setScaleType(ImageView.ScaleType.FIT_XY);
		button.setOnClickListener(
				new View.OnClickListener() 
				{ 
					public void onClick(View v) 
					{ 
						closeDialog();
					} 
				} 
			);
		
		return button;
	}
	
	/**
	 * Makes a button whose background is the next-arrow image; a click moves the pager forward and
	 * then refreshes visibility, so the button disappears on the last page.
	 */
	@SuppressLint("NewApi")
	private Button createNextButton(boolean isBottomAd)
	{
		Button nextDiaButton;

			BitmapDrawable btnImageNormal;
			
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT)
			{
				btnImageNormal = new BitmapDrawable(activity.getApplicationContext().getResources(), ImageResource.getNextButtonImage());
			}
			else
			{
				btnImageNormal = new BitmapDrawable(ImageResource.getNextButtonImage());
			}
			
			nextDiaButton = new Button(activity.getApplicationContext());
			
			// setBackground exists from API 16; setBackgroundDrawable is used below that.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			{
				nextDiaButton.setBackground(btnImageNormal);
			}
			else
			{
				nextDiaButton.setBackgroundDrawable(btnImageNormal);
			}
			
			nextDiaButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					adPager.next();
					checkControlState();
				}
			});
		
		return nextDiaButton;
	}

	/**
	 * Shows the next button while the pager can advance and hides it otherwise; INVISIBLE keeps
	 * its layout space so nothing shifts. adPager must be set whenever nextView is.
	 */
	final void checkControlState()
	{
		if(nextView != null) {
			if (adPager.canNext())
			{
				nextView.setVisibility(View.VISIBLE);
			}
			else
			{
				nextView.setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * Basic layout: a scaled ad box centered in retval with the pager filling it, a close button
	 * at the top right and a next button near the bottom, with the same sizes and rules as the
	 * Basic branch of displayAd.
	 */
	private void makeHalfControlLayout(RelativeLayout retval, APAdPager adPager) {
		RelativeLayout container;
		float scaleRatio = adPager.getScaleRatio(adPager.adLoader.getImpType());			
		int scaleWidth = (int) (adPager.goodsWidth * scaleRatio);
		int scaleHeight = (int) (adPager.goodsHeight * scaleRatio);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(scaleWidth, scaleHeight);
		rlParams.addRule(RelativeLayout.CENTER_IN_PARENT); 
		
		Context context = retval.getContext();
		
		container = new RelativeLayout(context);
		retval.addView(container, rlParams);
		
		// scale controls up on large and xlarge screens
		int screenLayout = container.getContext().getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		float fRatio = 1.0f;
		
		if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			fRatio = 1.5f;
		}
		else if (screenLayout > Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			fRatio = 2.0f;
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			container.addView(adPager, new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		else
		{
			container.addView(adPager, new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		}
		
		int top = DisplayUtil.PixelFromDP(context, (int)(15 * fRatio));
		int right = DisplayUtil.PixelFromDP(context, (int)(5 * fRatio));
		int bottom = DisplayUtil.PixelFromDP(context, (int)(5 * fRatio));
		int left = DisplayUtil.PixelFromDP(context, (int)(15 * fRatio));
		
		int minWidth = DisplayUtil.PixelFromDP(context, (int)(20 * fRatio)) + right + left;
		int minHeight = DisplayUtil.PixelFromDP(context, (int)(20 * fRatio)) + top + bottom;
		
		rlParams = new RelativeLayout.LayoutParams(minWidth, minHeight);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);         
		this.closeButton = createCloseButton(false);
		this.closeButton.setPadding(top, right, bottom, left);
		
		container.addView(this.closeButton, rlParams);
		
		Button nextDiaButton = createNextButton(false);
		
		rlParams = new RelativeLayout.LayoutParams((int)(126*scaleRatio), (int)(126*scaleRatio));
		rlParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlParams.setMargins(0, 0, 0, (int)(124*scaleRatio/2));
		
		container.addView(nextDiaButton, rlParams);
		this.nextView = nextDiaButton;
	}

	/**
	 * Popup layout, the same as the popup branch of displayAd: a frame as tall as the scaled ad
	 * plus a button bar, an 80 percent black container, the pager on top, the next button above
	 * the bar and one or two color buttons in the bar.
	 */
	private void makeHalfPopupControlLayout(RelativeLayout retval, APAdPager adPager) {
		Logger.writeLog(Logger.LogLevel.Debug, "AdPack HalfAd Popup");
		
		RelativeLayout container;
		LinearLayout.LayoutParams llParams;
		
		Context context = retval.getContext();
		
		float scaleRatio = adPager.getScaleRatio(adPager.adLoader.getImpType());			
		int scaleWidth = (int) (adPager.goodsWidth * scaleRatio);
		int scaleHeight = (int) (adPager.goodsHeight * scaleRatio);
		int btnFrameHeight = (int) (scaleHeight * 0.12);
		
		// scale controls up on large and xlarge screens
		int screenLayout = context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		float fRatio = 1.0f;
		if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			fRatio = 1.5f;
		}
		else if (screenLayout > Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			fRatio = 2.0f;
		}
		
		
		// keep the button frame at least 55dp (scaled) high
		float ratioMinButtonFrame = fRatio * 55;
		float minButtonFrame = DisplayUtil.DPFromPixel(context, btnFrameHeight);
		if (minButtonFrame < ratioMinButtonFrame) {
			btnFrameHeight = DisplayUtil.PixelFromDP(context, ratioMinButtonFrame);
		}
		
		RelativeLayout frame = new RelativeLayout(context);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(scaleWidth, scaleHeight + btnFrameHeight);
		rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		retval.addView(frame, rlParams);
		
		container = new RelativeLayout(context);
		int rgb = Color.argb(204, 0, 0, 0);
		container.setBackgroundColor(rgb);
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		}
		else
		{
			llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		}
		
		llParams.weight = 1;
		llParams.setMargins(0, 0, 0, 0);
		
		frame.addView(container, llParams);
		
		container.addView(adPager, new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, scaleHeight   ));
		
		Button nextDiaButton = createNextButton(false);
		
		rlParams = new RelativeLayout.LayoutParams((int)(126*scaleRatio), (int)(126*scaleRatio));
		rlParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlParams.setMargins(0, 0, 0, (int)(btnFrameHeight + 124*scaleRatio/2));
		
		container.addView(nextDiaButton, rlParams);
		this.nextView = nextDiaButton;
		
		RelativeLayout buttonFrame = new RelativeLayout(context);
		buttonFrame.setBackgroundColor(adPager.adLoader.adInfo.halfAdPopupOption.getButtonFrameColor());
		rlParams = new RelativeLayout.LayoutParams(scaleWidth, btnFrameHeight);
		
		rlParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlParams.setMargins(0, 0, 0, 0);
		
		container.addView(buttonFrame, rlParams);
		
		// button 
		
		int btnAreaSidePadding = (int) (20*scaleRatio);
		if (adPager.adLoader.adInfo.halfAdPopupOption.isUseRightButton == false) {
			btnAreaSidePadding = (scaleWidth+60)/4;
		}
		LinearLayout btnArea = new LinearLayout(context);
		btnArea.setOrientation(LinearLayout.HORIZONTAL);
		btnArea.setPadding(btnAreaSidePadding, 20, 0, 20); 
		buttonFrame.addView(btnArea, new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		
		Button leftButton = createColorButton(context, scaleRatio,
				adPager.adLoader.adInfo.halfAdPopupOption.getLeftButtonText(),
				adPager.adLoader.adInfo.halfAdPopupOption.getLeftButtonColor(), false);
		
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fireEvent("onLeftButtonClicked", 0, null);
				closeDialog();
			}
		});
		
		llParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT);
		llParams.weight = 1.0f;		
		
		llParams.setMargins(0, 0, btnAreaSidePadding, 0);
		btnArea.addView(leftButton, llParams);
		
		if (adPager.adLoader.adInfo.halfAdPopupOption.isUseRightButton) {
			Button rightButton = createColorButton(context, scaleRatio,
					adPager.adLoader.adInfo.halfAdPopupOption.getRightButtonText(),
					adPager.adLoader.adInfo.halfAdPopupOption.getRightButtonColor(), false);
			
			rightButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					fireEvent("onRightButtonClicked", 0, null);
					closeDialog();
				}
			});
			
			btnArea.addView(rightButton, llParams);
		}
		
	}

	/**
	 * Builds a text button from one base color: the normal state is a top-to-bottom gradient from
	 * the color at brightness 1.36 to 0.88, the pressed state reverses it, and both get a stroke
	 * at 0.67 and corners of 6 times scaleRatio. Text is black when the color's brightness is over
	 * 0.5, else white.
	 */
	@SuppressLint("NewApi")
	private static Button createColorButton(Context context, float scaleRatio, 
			String btnText, int btnColor, boolean isBottomAd)
	{			
		int colorNormalStart, 
			colorNormalEnd, 
			colorPressStart, 
			colorPressEnd, 
			colorStroke,
			btnStroke;
		
			colorNormalStart = DisplayUtil.setColorBrightness(btnColor, 1.36f);
			colorNormalEnd = DisplayUtil.setColorBrightness(btnColor, 0.88f);
			colorStroke = DisplayUtil.setColorBrightness(btnColor, 0.67f);
			colorPressEnd = colorNormalStart;
			colorPressStart = colorNormalEnd;
			
			// Stroke width is 3 times scaleRatio, truncated: ratio 1.5 gives 4 px.
			btnStroke = (int)(scaleRatio * 3);

		GradientDrawable draNormalStart = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
				new int[] {colorNormalStart, colorNormalEnd});
		
		draNormalStart.setStroke(btnStroke, colorStroke);
		draNormalStart.setCornerRadius(scaleRatio * 6.0f);
		
		GradientDrawable draPressStart = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
				new int[] {colorPressStart, colorPressEnd});
		
		draPressStart.setStroke(btnStroke, colorStroke);
		draPressStart.setCornerRadius(scaleRatio * 6.0f);


		StateListDrawable btnBgState = new StateListDrawable();
		// Order matters: StateListDrawable takes the first matching state and WILD_CARD matches
		// everything, so the pressed state must be added before it.
		btnBgState.addState(new int[] {android.R.attr.state_pressed},draPressStart);
		btnBgState.addState(StateSet.WILD_CARD,draNormalStart);				


		Button button = new Button(context);
		button.setText(btnText);
		
		float brightness = DisplayUtil.getColorBrightness(btnColor);
		if (brightness > 0.5f) 
			button.setTextColor(Color.BLACK);
		else
			button.setTextColor(Color.WHITE);
		button.setPadding(0, 0, 0, 0);
		// scale text up on large and xlarge screens
		int screenLayout = context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		float fRatio = 1.0f;
		if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			fRatio = 1.5f;
		}
		else if (screenLayout > Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			fRatio = 2.0f;
		}
		// Text size in dip: 15 on normal screens, 22.5 on large and 30 on anything larger.
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fRatio * 15);
		button.setTypeface(Typeface.DEFAULT_BOLD);
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		{
			button.setBackground(btnBgState);
		}
		else
		{
			button.setBackgroundDrawable(btnBgState);
		}
		return button;
	}

}
