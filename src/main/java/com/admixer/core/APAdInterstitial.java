/*
 * Shows a full-screen interstitial ad in a translucent dialog, driven through the integer-coded
 * sendCommand entry point: command 1 sets the event listener, 2 parses JSON settings into an
 * APAdInfo and starts an APAdLoader request, 3 tears everything down, 4 shows the ad, 5 returns
 * loader data and 6 returns the request time. The loader reports back through handleSingleEvent,
 * which sets hasAd on success so that a later display call can build the pager, the close and next
 * controls and, for the Popup type, a bottom button bar. Events reach the listener by reflection.
 * Closing by button, back key, dismissal or loader request goes through closeDialog, which reports
 * onClosedAd at most once per display and then calls stop to restore orientation and release the
 * loader.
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
import android.view.ViewGroup.LayoutParams;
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
import com.admixer.Logger.LogLevel;
import com.admixer.core.APAdInfo.InterstitialAdType;
import com.admixer.core.APAdLoader.ImpType;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class APAdInterstitial implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, Command.OnCommandCompletedListener, APSingleEventListener {
	
	/**
	 * Pager view created by displayAd; checkControlState and the next button's click handler read
	 * it, so they depend on displayAd having run.
	 */
	APAdPager adPager;
	/**
	 * Non-null from the start of a load until stop's UI-thread runnable clears it; a load is
	 * refused while it is set, and stop does nothing once it is null.
	 */
	APAdLoader adLoader;
        
        /**
         * Host activity, used to build the dialog, change orientation and open landing pages;
         * stop's runnable clears it.
         */
        Activity activity;
	/**
	 * Any object; events are delivered by reflection, so it needs a public
	 * handleAdPackInterstitialEvent(Object, String, Integer, Object) method, and while it is null
	 * events are dropped.
	 */
	private Object listener;
	
	private APAdInfo adInfo;
		
	/**
	 * Visible window area of the activity, measured when loading starts and shared by the loader
	 * and the pager.
	 */
	private Rect displayFrame;
	
	/**
	 * Set by a successful load and cleared on display or stop, so each received ad is shown at
	 * most once.
	 */
	private boolean hasAd;
        
	private Dialog dialog;
	/**
	 * Assigned only by the basic full-screen layout; the popup layout never sets it, so the close
	 * delay is applied only when a basic layout has built it.
	 */
	private ImageButton closeButton;
	/**
	 * Next button of the current layout; its visibility follows adPager.canNext().
	 */
	private View nextView;
	/**
	 * Starts true so that a close before any display reports nothing; displayAd sets it false once
	 * the dialog is shown.
	 */
	private boolean closeFired = true;
	
	private static APAdInterstitial currentInterstitial;

	/**
	 * Timer that reveals the close button after closeDelay; tag 1 identifies it in
	 * onCommandCompleted, and stop cancels it.
	 */
	private DelayedCommand showCloseCommand;
	
  /**
   * Orientation to restore in stop(); displayAd overwrites it with the activity's requested
   * orientation before forcing portrait. Until then it is -100, so stop() leaves it alone.
   */
  private int lastOrientation = -100;

	/**
	 * Returns the Boolean from displayAd for command 4, loader data for 5 and the elapsed request
	 * time as a string for 6; every other command, including unknown ids, returns null.
	 */
	public Object sendCommand(int command_id, Object param1, Object param2)
	{
		Object oRet = null;
		
		Activity activity = null;
		JSONObject param = null;
		
		switch (command_id)
		{
     case 1 : setListener(param1); break; // set event handler
		 case 2 : // start loading
			 
			 // param1 must be an Activity and param2 a JSONObject; any other types make these
			 // casts throw.
			 activity = (Activity)param1;
			 param = (JSONObject)param2;
			 
			 APAdInfo adInfo = new APAdInfo();
			 adInfo.isBanner = false;
			 adInfo.adShape = "2";
			 
			 // A JSONException, such as a missing app_code, is only printed: the keys after the
			 // failing one are skipped and loading still continues with whatever adInfo holds.
			 try {
					adInfo.appCode		= param.getString("app_code");
					adInfo.closeDelay = 0;
					
					if(param.has("rtb_type"))
					{
						adInfo.rtbType = param.getInt("rtb_type");
					}
					if(param.has("close_delay"))
					{
						adInfo.closeDelay = param.getInt("close_delay");
					}
					if(param.has("log_level"))
					{
						// log_level and interstitial_ad_type are enum ordinals; an index outside
						// the enum throws an ArrayIndexOutOfBoundsException, which this catch does
						// not handle.
						Logger.setLogLevel(LogLevel.values()[param.getInt("log_level")]);
					}
					
					if(param.has("use_background_alpha"))
					{
						adInfo.isSetBackgroundAlpha = param.getBoolean("use_background_alpha");
					}

					if(param.has("interstitial_ad_type"))
					{
						InterstitialAdType type = InterstitialAdType.values()[param.getInt("interstitial_ad_type")];
						
						if(type != null)
						{
							adInfo.setInterstitialAdType(type);
						}
						
						// Popup options are read only for the Popup type, and null is passed when
						// popup_option is absent.
						if(adInfo.interstitialAdType.equals(InterstitialAdType.Popup))
						{
							JSONObject options = null;
							if(param.has("popup_option"))
							{
								options = param.getJSONObject("popup_option");
							}
							adInfo.setInterstitialPopupOption(options);
						}						
					}
			 } catch (JSONException e) {
					e.printStackTrace();
			 }
			 // This check comes after parsing, so a repeated load still applies log_level before
			 // returning null.
			 if(adLoader != null)
			 {
				 Logger.writeLog(LogLevel.Debug, "AdPack Interstitial Already Loaded (2)");
				 return oRet;
			 }
			 this.adInfo = adInfo;
			 
			 adInfo.isBanner = false;
			 adInfo.adShape  = "2";
			 
			 this.activity = activity;
			 // The loader is given the application context, while the activity itself is kept in
			 // the field for the dialog and orientation changes.
			 adLoader = new APAdLoader(activity.getApplicationContext(), adInfo);		
			adLoader.setSingleEventListener(this);
			
			displayFrame = new Rect();
			// Measured now, at load time, and reused by the pager when the ad is displayed.
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
			Rect adRect = new Rect(0, 0, 640, 960);
			adLoader.setAdRect(adRect);
			adLoader.setDisplayFrame(displayFrame);
			adLoader.startRequest();
			 break;
		 case 3 : stop(); break; // stop
		 case 4 : oRet = displayAd(); break; // display
		 case 5 : // get ad data
			 if(adLoader != null)
			 {
				 return adLoader.getResultData();
			 }
       break;
		 case 6 : // get request elapsed time
        // Returns null before a load or after stop, because stop clears adInfo.
        if(null != this.adInfo)
        {
           // A request that has started but not finished gives "-1"; otherwise end minus start,
           // e.g. start 1000 and end 1350 give "350", and two zero times give "0".
           if( 0 < this.adInfo.adRequestStartTime && 0 == this.adInfo.adRequestEndTime )
           {
              oRet = Long.toString(-1);
           } else {
              oRet = Long.toString(this.adInfo.adRequestEndTime - this.adInfo.adRequestStartTime);
          }
        }
        break;
		}
		return oRet;
	}
	
	private void setListener(Object listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Events run synchronously on the caller's thread.
	 */
	final void fireEvent(String eventName, int errorCode, Object param) {

		if (null == listener) {
			return;
		}
		
		try {
			// getMethod finds only public methods; errorCode is boxed to Integer to match the
			// looked-up signature, and any lookup or invocation failure is printed and swallowed.
			Method m = listener.getClass().getMethod("handleAdPackInterstitialEvent", Object.class, String.class, Integer.class, Object.class);
			m.invoke(listener, this, eventName, errorCode, param);
		} catch (Throwable t) {
			t.printStackTrace();
		}
  }
	
	/**
	 * Parses the same keys as command 2 and passes the resulting info to the APAdInfo overload.
	 */
	private void loadAd(Activity activity, JSONObject param)
	{
		APAdInfo adInfo = new APAdInfo();
		adInfo.isBanner = false;
		adInfo.adShape = "2";
		 
		try {
				adInfo.appCode		= param.getString("app_code");
				adInfo.closeDelay = 0;
				if(param.has("rtb_type"))
				{
					adInfo.rtbType = param.getInt("rtb_type");
				}
				if(param.has("close_delay"))
				{
					adInfo.closeDelay = param.getInt("close_delay");
				}
				if(param.has("log_level"))
				{
					Logger.setLogLevel(LogLevel.values()[param.getInt("log_level")]);
				}
				
				if(param.has("use_background_alpha"))
				{
					adInfo.isSetBackgroundAlpha = param.getBoolean("use_background_alpha");
				}

				if(param.has("interstitial_ad_type"))
				{
					InterstitialAdType type = InterstitialAdType.values()[param.getInt("interstitial_ad_type")];
					
					if(type != null)
					{
						adInfo.setInterstitialAdType(type);
					}
					
					if(adInfo.interstitialAdType.equals(InterstitialAdType.Popup))
					{
						JSONObject options = null;
						if(param.has("popup_option"))
						{
							options = param.getJSONObject("popup_option");
						}
						adInfo.setInterstitialPopupOption(options);
					}						
				}
		 } catch (JSONException e) {
				e.printStackTrace();
		 }
		loadAd(activity,adInfo);
	}
		
	/**
	 * Starts a request unless a loader already exists, and measures the visible frame at the same
	 * time.
	 */
	private void loadAd(Activity activity, APAdInfo adInfo)
	{	
		if(adLoader != null)
		{
			Logger.writeLog(LogLevel.Debug, "AdPack Interstitial Already Loaded (2)");
			return;
		}
		 this.adInfo = adInfo;
		 
		 adInfo.isBanner = false;
		 adInfo.adShape  = "2";
		
		 this.activity = activity;
		 adLoader = new APAdLoader(activity.getApplicationContext(), adInfo);		
		adLoader.setSingleEventListener(this);
		
		displayFrame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
		Rect adRect = new Rect(0, 0, 640, 960);
		adLoader.setAdRect(adRect);
		adLoader.setDisplayFrame(displayFrame);
		adLoader.startRequest();
	}

	@SuppressLint("InlinedApi")
	private boolean displayAd()
	{
		Logger.writeLog(LogLevel.Debug, "AdPack Interstitial try to display");
		
		// Without a received ad nothing is built and false is returned.
		if(!hasAd)
		{
			Logger.writeLog(LogLevel.Debug, "AdPack Interstitial has no ad");
			return false;
		}
		
		// Consuming the ad here makes a second call return false until another load succeeds.
		hasAd = false;
		
    // Saves the requested orientation for stop to restore, then locks the screen to portrait while
    // the ad is shown.
    lastOrientation = activity.getRequestedOrientation();
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// create ad layout
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		Context context = activity.getApplicationContext();
		dialog.setOnDismissListener(this);
		dialog.setOnCancelListener(this);
		adPager = new APAdPager(context, displayFrame);
		adPager.setAdLoader(adLoader);
		// Returns null for any impression type other than FrontFull.
		RelativeLayout layout = createControlLayout(this.adLoader.getImpType(), adPager);
		// MATCH_PARENT and FILL_PARENT share the value -1, so both branches request a full-size
		// layout.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			dialog.setContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));		
		}
		else
		{
			dialog.setContentView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));		
		}
		
		// With a nonzero delay the close button stays hidden until the DelayedCommand completes
		// and onCommandCompleted shows it.
		if(adInfo.closeDelay != 0 && closeButton != null)
		{
			closeButton.setVisibility(View.INVISIBLE);				
			showCloseCommand = new DelayedCommand(adInfo.closeDelay);
			showCloseCommand.setTag(1);
			showCloseCommand.setOnCommandResult(this);
			showCloseCommand.execute();
		}
		
		// Sets the next button's visibility for the first page.
		checkControlState();

		if(adLoader.adInfo.interstitialAdType.equals(InterstitialAdType.Popup))
		{
			// setCancelable(false) stops the back key from cancelling the dialog; without popup
			// options the dialog's default is kept.
			if(adLoader.adInfo.adPopupOption != null)
			{
				Logger.writeLog(LogLevel.Debug, "AdPack Interstitial DisableBackKey : " + String.valueOf(adLoader.adInfo.adPopupOption.isDisableBackKey));
				dialog.setCancelable(!adLoader.adInfo.adPopupOption.isDisableBackKey);
			}
		}
		
		if(adInfo.isSetBackgroundAlpha)
		{
			ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
			// Black at alpha 150 out of 255, about 59% opaque.
			colorDrawable.setAlpha(150);
			dialog.getWindow().setBackgroundDrawable(colorDrawable);
		}
		
		// FLAG_HARDWARE_ACCELERATED exists from API 11, the first level above GINGERBREAD_MR1.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		dialog.show();
		
		// Reset only after show, so the next close of this display reports onClosedAd once.
		closeFired = false;
		fireEvent("onDisplayedAd", 0, null);
		
		// One beacon per loaded web view, up to the page count: 3 pages with 2 web views send 2
		// beacons.
		int beaconCount = adLoader.getWebViewCount();
		int totalCount = adLoader.getPageSize();
		for(int i = 0; i < totalCount; i++)
		{
			if(i == beaconCount)
			{
				break;
			}
			APAdWebView webView = adLoader.webViewItems.get(i).webView;
			if(adLoader != null)
			{
				APAdLoader.sendBeacon(webView);
			}
		}
		
		Logger.writeLog(LogLevel.Debug, "AdPack Interstitial displayed");
		
		return true;
	}
	
	private void sendBeacon(WebView webView)
	{
		if(adLoader == null)
			return;
		
		APAdLoader.sendBeacon(webView);
	}
	
    private void stop() {
		
		if (null == adLoader) return;  // 이미 닫혔으면 처리하지 않음
		
    // The -100 sentinel means displayAd saved nothing; failures while restoring are ignored, and
    // the sentinel is set again so a repeated stop does not reapply it.
    if(activity != null && lastOrientation != -100)
    {
      try { activity.setRequestedOrientation(lastOrientation); } 
      catch (Throwable tr) {}
      lastOrientation = -100;
    }
    
		Logger.writeLog(LogLevel.Debug, "AdPack Interstitial stopped");
		
		if(null != activity) {

			final APAdInterstitial adView = this;
			// Loader shutdown and nulling happen on the UI thread, so adLoader stays non-null
			// until that runnable runs; a second stop() before then passes the guard again, and
			// its runnable finds the loader released already.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (adView.adLoader == null) return;
					adView.adLoader.stopRequest();
					adView.adLoader = null;
					adView.activity = null;
				}
			});
		}
		// These are cleared at once on the calling thread, unlike the loader and activity.
		adInfo      = null;
		hasAd       = false;
		
		if(null != dialog) {

			// Removing the listeners before dismiss keeps onDismiss from calling closeDialog and
			// stop again.
			dialog.setOnCancelListener(null);
			dialog.setOnDismissListener(null);
			dialog.dismiss();
			dialog = null;
		}

		// Cancels the pending close-button timer along with the dialog it belongs to.
		if (showCloseCommand != null)
		{
			showCloseCommand.cancel();
			showCloseCommand = null;
		}
		
		// Closing detaches the handler, so events for a later load require command 1 again.
		listener = null;
	}
	
	// APSingleEventListener 구현
	@Override
	public void handleSingleEvent(int eventType, int what, int webviewcount, Object param)
	{
		switch (eventType)
		{
		// Results are reported only when a listener is set; what == 0 means success, and any other
		// value is passed on as the error code with param as the message. A received ad can be
		// shown with or without a listener.
		case 1 : // load completed
			// param must be a String or null here, or the cast throws.
			String oRes = (String) param;
			
			if (what == 0) hasAd = true;
			if(listener != null)
			{
				if (what == 0) {

					Logger.writeLog(LogLevel.Debug, "AdPack Interstitial received ad");
					fireEvent("onReceviedAd", 0, null);
				}
				else {
					
					Logger.writeLog(LogLevel.Debug, "AdPack Interstitial failed to receive ad");
					fireEvent("onFailedToReceiveAd", what, oRes);
				}
			}
			
			break;
			
		case 2 : // open landing page
			// Opens the landing URL with the host activity; onClickedAd goes out whether or not a
			// listener is set, and fireEvent drops it if there is none.
			APConfig.openUrl(activity, (String)param);
			fireEvent("onClickedAd", 0, null);
			break;
			
		case 3 : // close interstitial
			// A close requested by the loader takes the same path as the close button.
			closeDialog();
			break;
		}
	}
	
	/**
	 * Same reporting as load-completed in handleSingleEvent, with the error message passed as a
	 * String.
	 */
	private void handleLoadCompleted(int what, String error)
	{
		if (what == 0) hasAd = true;
		if(listener != null) {
			
			if (what == 0) {
				
				Logger.writeLog(LogLevel.Debug, "AdPack Interstitial received ad");
				fireEvent("onReceviedAd", 0, null);
			}
			else {
				
				Logger.writeLog(LogLevel.Debug, "AdPack Interstitial failed to receive ad");
				fireEvent("onFailedToReceiveAd", what, error);
			}
		}
	}

	/***
	 * Dialog listener method.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		// The back key ends up here; closeFired in closeDialog keeps onClosedAd to a single report
		// even if a dismiss follows.
		Logger.writeLog(LogLevel.Debug, "AdPack Interstitial dialog canceled");
		closeDialog();
	}
	
	final void closeDialog()
	{
		// Fired before stop because stop clears the listener; in the other order the event would
		// be lost.
		if(closeFired == false)
		{
			closeFired = true;
			fireEvent("onClosedAd", 0, null);
		}
		
		stop();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Handles dismissals not started by stop, since stop removes this listener before it
		// dismisses.
		Logger.writeLog(LogLevel.Debug, "AdPack Interstitial dialog dismissed");
		closeDialog();
	}

	/**
	 * Builds the dialog, layout and close timer the same way displayAd does, but returns the
	 * dialog without showing it.
	 */
	private Dialog createAdDialog(APAdLoader adLoader)
	{
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		Context context = activity.getApplicationContext();
		dialog.setOnDismissListener(this);
		dialog.setOnCancelListener(this);
		adPager = new APAdPager(context, displayFrame);
		adPager.setAdLoader(adLoader);
		RelativeLayout layout = createControlLayout(this.adLoader.getImpType(), adPager);
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			dialog.setContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));		
		}
		else
		{
			dialog.setContentView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));		
		}
		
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
	
	private RelativeLayout createControlLayout(ImpType impType, APAdPager adView)
	{
		Context context = activity.getApplicationContext();
		RelativeLayout layout = new RelativeLayout(context);
		// create ad layout
		boolean isBasic = adView.adLoader.adInfo.interstitialAdType.equals(InterstitialAdType.Basic);
		switch(impType)
		{
		case FrontFull :
			if(isBasic)
				makeFrontFullControlLayout(layout, adView);
			else
				makeFrontFullPopupControlLayout(layout,adView);
			break;
		default :
			layout = null;
			break;
		}
		return layout;
	}
	
	private ImageButton createCloseButton(boolean isTransparent)
	{
		ImageButton closeButton = new ImageButton(activity.getApplicationContext());
		BitmapDrawable cancelImage;
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT)
		{
			cancelImage = new BitmapDrawable(activity.getApplicationContext().getResources(), ImageResource.getCloseButtonImage());	
		}
		else
		{
			cancelImage = new BitmapDrawable(ImageResource.getCloseButtonImage());
		}
			// SRC_IN keeps the image's shape and paints it in a flat grey.
			cancelImage.setColorFilter(Color.parseColor("#a4a4a4"), PorterDuff.Mode.SRC_IN);
			closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setImageDrawable(cancelImage);
		closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
		// A click goes to closeDialog through CloseClickListener.
		closeButton.setOnClickListener(new CloseClickListener(this));
		return closeButton;
	}
	
	@SuppressLint("NewApi")
	private Button createNextButton(boolean isTransparent)
	{
		Button nextButton = new Button(activity.getApplicationContext());
		BitmapDrawable nextImage;
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT)
		{
			// The Resources-taking BitmapDrawable constructor exists from API 4, the first level
			// above DONUT.
			nextImage = new BitmapDrawable(activity.getApplicationContext().getResources(), ImageResource.getNextButtonImage());	
		}
		else
		{
			nextImage = new BitmapDrawable(ImageResource.getNextButtonImage());
		}
		// setBackground exists from API 16, the first level above ICE_CREAM_SANDWICH_MR1; older
		// levels use setBackgroundDrawable.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		{
			nextButton.setBackground(nextImage);
		}
		else
		{
			nextButton.setBackgroundDrawable(nextImage);
		}
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Advances the pager and then refreshes visibility, so the button hides itself on
				// the last page.
				adPager.next();
				
				checkControlState();
			}
		});
		return nextButton;
	}
	
	final void checkControlState()
	{
		// Does nothing until a layout has created the next button; INVISIBLE keeps its space in
		// the layout.
		if(nextView != null)
		{
			if(adPager.canNext())
			{
				nextView.setVisibility(View.VISIBLE);
			}
			else
			{
				nextView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private void makeFrontFullControlLayout(RelativeLayout layout, APAdPager adView)
	{
		// 전면전체
		float ratio = adView.getScaleRatio(adView.adLoader.getImpType());
		// The box is the goods size scaled by the pager's ratio, e.g. 640x960 at ratio 0.5 gives
		// 320x480 px, centered in the dialog.
		int width = (int)(adView.goodsWidth * ratio);
		int height = (int)(adView.goodsHeight * ratio);
		Context context = layout.getContext();
		
		RelativeLayout innerControlLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams controlInnerLayout = new RelativeLayout.LayoutParams(width, height);
		controlInnerLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(innerControlLayout, controlInnerLayout);

		boolean isXLargeScreen = (context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE;
		boolean isLargeScreen = (context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
		
		// 1 for small and normal screens, 1.5 for large and 2 for extra-large and above.
		float screenRatio = 1.0f;
		if(isLargeScreen)
		{
			screenRatio = 1.5f;
		}
		else if(isXLargeScreen)
		{
			screenRatio = 2.0f;
		}
		
		RelativeLayout.LayoutParams pagerLayout = Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ? new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) : new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		innerControlLayout.addView(adView, pagerLayout);

		// Touch padding around a 20dp icon, e.g. with screenRatio 1.5: left and bottom 22dp, top and
		// right 7dp, icon 30dp.
		int marginOffset = (int)(15*screenRatio);
		int marginDP = (int)(5*screenRatio);
		int leftMargin = DisplayUtil.PixelFromDP(context, marginOffset);
		int rightMargin = DisplayUtil.PixelFromDP(context, marginDP);
		int topMargin = DisplayUtil.PixelFromDP(context, marginDP);
		int bottomMargin = DisplayUtil.PixelFromDP(context, marginOffset);
		
		// With screenRatio 1: a 20dp icon plus 15dp and 5dp of padding on each axis makes a 40dp
		// square in the top-right corner.
		int closeWidth = DisplayUtil.PixelFromDP(context, (int)(20*screenRatio)) + leftMargin + rightMargin;
		int closeHeight = DisplayUtil.PixelFromDP(context, (int)(20*screenRatio)) + topMargin + bottomMargin;
		RelativeLayout.LayoutParams controlButtonLayout = new RelativeLayout.LayoutParams(closeWidth, closeHeight);
		controlButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		closeButton = createCloseButton(false);
		
		closeButton.setPadding(leftMargin, topMargin, rightMargin, bottomMargin);
		innerControlLayout.addView(closeButton, controlButtonLayout);

		// add next button
		Button nextButton = createNextButton(false);
		// The button is 126*ratio px square, with a bottom margin of (124/2)*ratio; the integer
		// division runs first, so ratio 0.5 gives a 63 px button 31 px above the bottom.
		RelativeLayout.LayoutParams nextLayout = new RelativeLayout.LayoutParams((int)(126 * ratio), (int)(126 * ratio));
		nextLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		nextLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		nextLayout.setMargins(0, 0, 0, (int)(124/2*ratio));
		innerControlLayout.addView(nextButton, nextLayout);
		
		nextView = nextButton;
	}
	
	private void makeFrontFullPopupControlLayout(RelativeLayout layout, APAdPager adView)
	{
		Logger.writeLog(LogLevel.Debug, "AdPack Interstitial Full Popup");
		Context context = layout.getContext();		
		float ratio = adView.getScaleRatio(adView.adLoader.getImpType());

		int goodsWidth = (int)(adView.goodsWidth * ratio);
		int goodsHeight = (int)(adView.goodsHeight * ratio);
		// The bar is 12% of the scaled height, e.g. 480 px gives 57 px, and is raised below when
		// it comes to less than 55dp times screenRatio.
		int barHeight = (int)(goodsHeight*0.12);
		
		boolean isXLargeScreen = (context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE;
		boolean isLargeScreen = (context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
		float screenRatio = 1.0f;
		if(isLargeScreen)
		{
			screenRatio = 1.5f;
		}
		else if(isXLargeScreen)
		{
			screenRatio = 2.0f;
		}
		
		// keep the button bar at least 55dp (scaled by screen size) high
		float barDPHeight = DisplayUtil.DPFromPixel(context, barHeight);
		if(barDPHeight < 55*screenRatio)
		{
			barHeight = DisplayUtil.PixelFromDP(context, 55*screenRatio);
		}

		// The outer box holds the ad plus the bar beneath it.
		RelativeLayout.LayoutParams controlLayout = new RelativeLayout.LayoutParams(goodsWidth, goodsHeight + barHeight);
		controlLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		RelativeLayout innerControlLayout = new RelativeLayout(context);
		layout.addView(innerControlLayout, controlLayout);
		
		RelativeLayout background = new RelativeLayout(context);
		// Black at alpha 204, i.e. 80% opaque.
		background.setBackgroundColor(Color.argb((int)(255*0.8), 0, 0, 0));
		LinearLayout.LayoutParams backgroundLayout = Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ? new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) : new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		backgroundLayout.weight = 1; 
		backgroundLayout.setMargins(0, 0, 0, 0);
		innerControlLayout.addView(background, backgroundLayout);

		RelativeLayout.LayoutParams pagerLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, goodsHeight);		
		background.addView(adView, pagerLayout);
		
		// add next button
		Button nextButton = createNextButton(false);
		RelativeLayout.LayoutParams nextLayout = new RelativeLayout.LayoutParams((int)(126 * ratio), (int)(126 * ratio));
		nextLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		nextLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Lifts the next button above the bar: the bar height plus 62*ratio px.
		int bottomMargin = (int)(barHeight + 124/2*ratio);
		nextLayout.setMargins(0, 0, 0, bottomMargin);
		background.addView(nextButton, nextLayout);

		nextView = nextButton;
		
		//bottom frame
		RelativeLayout bottomframe = new RelativeLayout(context);
		bottomframe.setBackgroundColor(adView.adLoader.adInfo.adPopupOption.getButtonFrameColor());			
		RelativeLayout.LayoutParams blocklayout = new RelativeLayout.LayoutParams(goodsWidth, barHeight);	
		blocklayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		blocklayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		blocklayout.setMargins(0, 0, 0, 0);
		background.addView(bottomframe, blocklayout);
		
		// With both buttons the side gap is 20*ratio px; with the left button alone the width is
		// widened by 60 and a quarter of it is used, e.g. 320 gives 95 px, leaving a 130 px button
		// in the 320 px bar.
		int margin = (int)(20*ratio);
		
		if(!adView.adLoader.adInfo.adPopupOption.isUseRightButton)
		{
			goodsWidth +=  60;
			margin = goodsWidth/4;
		}

		LinearLayout btnlayout = new LinearLayout(context);
		btnlayout.setOrientation(LinearLayout.HORIZONTAL);			
		// The 20 px top and bottom padding is not scaled.
		btnlayout.setPadding(margin, 20, 0, 20);				
		RelativeLayout.LayoutParams buttonGroupLayout= new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		bottomframe.addView(btnlayout, buttonGroupLayout);	
		
		Button leftButton = createColorButton(context, ratio, adView.adLoader.adInfo.adPopupOption.getLeftButtonText(), adView.adLoader.adInfo.adPopupOption.getLeftButtonColor(), false);			
		leftButton.setOnClickListener(new LeftButtonClickListener(this));
		// Both buttons share these parameters: width 0 with weight 1 splits the row equally, each
		// followed by a margin-wide gap.
		LinearLayout.LayoutParams btnparam= new LinearLayout.LayoutParams( 0, LayoutParams.MATCH_PARENT);			
		btnparam.weight=1; 
		
		btnparam.setMargins(0, 0, margin, 0);
		btnlayout.addView(leftButton, btnparam);
		
		//오른쪽 버튼 사용
		if(adView.adLoader.adInfo.adPopupOption.isUseRightButton)
		{
			Button rightButton = createColorButton(context, ratio, adView.adLoader.adInfo.adPopupOption.getRightButtonText(), adView.adLoader.adInfo.adPopupOption.getRightButtonColor(), false);		
			rightButton.setOnClickListener(new RightButtonClickListener(this));
			btnlayout.addView(rightButton, btnparam);								
		}
	}
	
	@SuppressLint("NewApi")
	private static Button createColorButton(Context context, float adPackZoomRatio, String buttonText, int colorCode, boolean isBottomAd) {

		// The lighter top (1.36x) and darker middle (0.88x) form the gradient, and the darkest
		// shade (0.67x) the border.
		int top = DisplayUtil.setColorBrightness(colorCode, 1.36f);	
		int mid = DisplayUtil.setColorBrightness(colorCode, 0.88f);			
		int bottom = DisplayUtil.setColorBrightness(colorCode, 0.67f);
		
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { top, mid });
		gd.setStroke((int)(3 * adPackZoomRatio), bottom);
		gd.setCornerRadius(6 * adPackZoomRatio);
		
		GradientDrawable gd1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { mid, top });
		gd1.setStroke((int)(3 * adPackZoomRatio), bottom);
		gd1.setCornerRadius(6 * adPackZoomRatio);


		StateListDrawable sld = new StateListDrawable();
		// The pressed state reverses the gradient; it is added before the wildcard because a
		// StateListDrawable uses the first state that matches.
		sld.addState(new int[] { android.R.attr.state_pressed }, gd1);
		sld.addState(StateSet.WILD_CARD, gd);
		        
		Button button = new Button(context);
		button.setText(buttonText);

		float colorBrightness = DisplayUtil.getColorBrightness(colorCode);		
		// Black text on colors brighter than 0.5, white text otherwise.
		if (colorBrightness > 0.5) {
			button.setTextColor(Color.BLACK);
		}else {
			button.setTextColor(Color.WHITE);
		}
		
		button.setPadding(0, 0, 0, 0);				
		boolean isXLargeScreen = (context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE;
		boolean isLargeScreen = (context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
		float screenRatio = 1.0f;
		if(isLargeScreen)
		{
			screenRatio = 1.5f;
		}
		else if(isXLargeScreen)
		{
			screenRatio = 2.0f;
		}
		// 15dp scaled by screen size: 15, 22.5 or 30.
		float fontSize = 15 * screenRatio;
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		

		button.setTypeface(Typeface.DEFAULT_BOLD);				

		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		{
			button.setBackground(sld);
		}
		else
		{
			button.setBackgroundDrawable(sld);	
		}
		return button;		
	}
	
	// 닫기 버튼 타이머 만료
	@Override
	public void onCommandCompleted(Command cmd)
	{
		// Only the close-delay timer carries tag 1; it shows the button and drops the finished
		// timer.
		if(cmd.getTag() == 1)
		{
			closeButton.setVisibility(View.VISIBLE);
			showCloseCommand = null;
		}
	}

}
