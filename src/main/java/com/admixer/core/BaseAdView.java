/*
 * Base layout that requests one ad as JSON, builds a child ad view from the response, and reports
 * each stage to a Handler as an integer message code. internalStart stores the handler, cancels
 * any earlier work and sends the request; onCommandCompleted parses the reply, picks a banner,
 * rich or RTB view and starts its load; the child answers through the AdItemViewListener
 * callbacks. setAdConfig has to run first, because it supplies the key, adapter name, loadOnly and
 * alignment that the request and callbacks read. On a click, the landing target is opened through
 * intents and reported to a separate click endpoint. Subclasses decide how a loaded view is shown
 * and how work stops.
 */
package com.admixer.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.admixer.Command;
import com.admixer.Common;
import com.admixer.DisplayUtil;
import com.admixer.HttpCommand;
import com.admixer.JSONCommand;
import com.admixer.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the network callback and the child view listener, so every result path ends in a
 * Message sent to eventHandler.
 */
public abstract class BaseAdView extends RelativeLayout
    implements Command.OnCommandCompletedListener, AdItemView.AdItemViewListener {

  /**
   * Null until internalStart sets it, and every fire method dereferences it, so no event may fire
   * before internalStart.
   */
  protected Handler eventHandler;
  
  /**
   * Tag attached to the ad request; onCommandCompleted ignores results that carry any other tag.
   */
  private int CID_AD_REQUEST = 1;

  /**
   * Passed whole to each child view through setAdInfo.
   */
  private JSONObject adConfig;
  private String apiKey;
  /**
   * The object from adConfig itself, not a copy, so putting iserial here also changes what
   * adConfig hands to later child views.
   */
  private JSONObject adData; // for set iserial

  /**
   * At most one request is live: cancelRequest cancels it and sets it to null, and
   * onCommandCompleted reads the error and body from this field rather than from its argument.
   */
  private JSONCommand adRequest;
  private String adapterName;
  /**
   * When true, a loaded ad is only reported, and displayAd must then be called to push it.
   */
  private boolean loadOnly = false;
  /**
   * View built from the latest response; it is kept after loading so that displayAd can push it
   * later.
   */
  private AdItemView loadingAdView;
  AdItemView currentAdView;
  AdItemView oldAdView;
  private String ad_cd;
  /**
   * Reset to 0 for each response, then set from ext_color when that value parses.
   */
  int bgColor;
  /**
   * Selects the event codes (3/4 instead of 1/2), enables the displayed event, and leaves the
   * fixed 320x50 size out of the request URL.
   */
  boolean isInterstitial;
  /**
   * Set only after a load succeeds. displayAd checks it, and it is cleared again when an
   * interstitial is shown or a request is cancelled.
   */
  private boolean hasDisplableAd = false;

  /**
   * 0 pins RTB views to the top, 2 pins them to the bottom, and any other value centres them; the
   * default of 1 centres.
   */
  private int rtbVAlign = 1;

  /**
   * Set when an html code_type response builds an RTB view; onAdLoaded then resizes the loaded
   * view.
   */
  private boolean isRTB = false;


  /**
   * Called from displayAd and, unless loadOnly is set, from onAdLoaded.
   */
  protected abstract void pushAdView(final AdItemView adItemView);

  /**
   * Sent as the ad_shape parameter of the request URL.
   */
  protected abstract String getAdShape();

  /**
   * Called from onDetachedFromWindow.
   */
  public abstract void stop();

  public BaseAdView(Context context) {
    super(context);
  }

  /**
   * Stores the handler that receives all events, drops any request in flight and any view being
   * loaded, then issues a new request whose result arrives in onCommandCompleted.
   */
  protected final void internalStart(Handler eh) {
    eventHandler = eh;

    // Cancel the existing running request.
    cancelRequest();

    // @formatter:off
    StringBuilder urlBuilder = new StringBuilder(com.admixer.Common.HOUSE_AD_IMPRESS_URL);
    // apiKey comes from setAdConfig; without that call, string concatenation writes ax_key=null.
    urlBuilder.append("?ax_key=" + apiKey);
    urlBuilder.append("&response_type=json");
    urlBuilder.append("&device_model=" + com.admixer.Common.getDeviceModel());
    urlBuilder.append("&sdk_version=1.4.7");
    urlBuilder.append("&module_version=0.624");
    urlBuilder.append("&os_version=" + com.admixer.Common.getOSVersion());
    urlBuilder.append("&platform=" + com.admixer.Common.PLATFORM);
    String udid = com.admixer.Common.getAndroidAdId(getContext());
    if (udid != null) {
      urlBuilder.append("&udid=" + udid);
    }
    
    // 사용자의 ad id 이용 제한 상태를 쿼리에 포함
    if(com.admixer.Common.getAdIdLimited()) {
      urlBuilder.append("&udid_use=0");
    } else {
      urlBuilder.append("&udid_use=1");
    }
    urlBuilder.append("&network=" + com.admixer.Common.getNetworkType(getContext()));
    // lang is the language code of the default locale, for example en for an English locale.
    urlBuilder.append("&ad_shape=" + getAdShape());
    urlBuilder.append("&lang=" + Locale.getDefault().getLanguage());
    // @formatter:on

    if (!isInterstitial) {
      // 사이즈정보 필요
      urlBuilder.append("&width=320");
      // Together with the width line, every banner request asks for 320x50, whatever the real size
      // of this view.
      urlBuilder.append("&height=50");
    }

    String url = urlBuilder.toString();

    // Make a ad request
    adRequest = new JSONCommand(this.getContext(), url);
    // Catch response callback
    adRequest.setOnCommandResult(this);
    adRequest.setTag(CID_AD_REQUEST);
    // Execute AdCommand
    adRequest.execute();

  }

  /**
   * app_code and name are read first, and a missing one throws a JSONException that is swallowed.
   * For example, a config without name leaves adData, loadOnly and rtbVAlign at their earlier
   * values.
   */
  public void setAdConfig(JSONObject adConfig) {
    this.adConfig = adConfig;
    try {
      apiKey = adConfig.getString("app_code");
      if (adConfig.has("log_level")) {
        // log_level is used as an index into LogLevel.values(), so 0 picks the first constant; an
        // out-of-range number throws ArrayIndexOutOfBoundsException, which this catch does not
        // handle.
        Logger.setLogLevel(Logger.LogLevel.values()[adConfig.getInt("log_level")]);
      }

      adapterName = adConfig.getString("name");
      if (adConfig.has("adData")) {
        adData = adConfig.getJSONObject("adData");
      }

      if (adConfig.has("load_only")) {
        loadOnly = adConfig.getBoolean("load_only");
      }

      if (adConfig.has("rtbVAlign")) {
        rtbVAlign = adConfig.getInt("rtbVAlign");
      }

    } catch (JSONException e) {
    }

  }

  /**
   * Returns false until onAdLoaded has set hasDisplableAd. For an interstitial, fireAdDisplayed
   * clears the flag, so a second call returns false; a banner keeps the flag and can be pushed
   * again.
   */
  public Boolean displayAd() {
    if (!hasDisplableAd || loadingAdView == null) {
      return false;
    }
    // Start AdView
    pushAdView(loadingAdView);

    fireAdDisplayed();
    return true;
  }

  @Override
  protected void onDetachedFromWindow() {
    // Stop ad request
    stop();
    super.onDetachedFromWindow();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  /**
   * Also clears hasDisplableAd, so an ad that has loaded but not been shown is discarded when a
   * new request starts.
   */
  final void cancelRequest() {
    if (adRequest != null) {
      adRequest.cancel();
      adRequest = null;
    }

    if (loadingAdView != null) {
      loadingAdView.stopLoad();
      loadingAdView = null;
    }
    hasDisplableAd = false;


  }


  /**
   * Builds the same request as internalStart but keeps the current eventHandler, so internalStart
   * must have run at least once before this.
   */
  private void sendAdRequest() {
    // Cancel the existing running request.
    cancelRequest();

    // @formatter:off
    StringBuilder urlBuilder = new StringBuilder(com.admixer.Common.HOUSE_AD_IMPRESS_URL);
    urlBuilder.append("?ax_key=" + apiKey);
    urlBuilder.append("&response_type=json");
    urlBuilder.append("&device_model=" + com.admixer.Common.getDeviceModel());
    urlBuilder.append("&sdk_version=1.4.7");
    urlBuilder.append("&module_version=0.624");
    urlBuilder.append("&os_version=" + com.admixer.Common.getOSVersion());
    urlBuilder.append("&platform=" + com.admixer.Common.PLATFORM);
    String udid = com.admixer.Common.getAndroidAdId(getContext());
    if (udid != null) {
      urlBuilder.append("&udid=" + udid);
    }
    
    // 사용자의 ad id 이용 제한 상태를 쿼리에 포함
    if(com.admixer.Common.getAdIdLimited()) {
      urlBuilder.append("&udid_use=0");
    } else {
      urlBuilder.append("&udid_use=1");
    }
    urlBuilder.append("&network=" + com.admixer.Common.getNetworkType(getContext()));
    urlBuilder.append("&ad_shape=" + getAdShape());
    urlBuilder.append("&lang=" + Locale.getDefault().getLanguage());
    // @formatter:on

    if (!isInterstitial) {
      // 사이즈정보 필요
      urlBuilder.append("&width=320");
      urlBuilder.append("&height=50");
    }

    String url = urlBuilder.toString();

    // Make a ad request
    adRequest = new JSONCommand(this.getContext(), url);
    // Catch response callback
    adRequest.setOnCommandResult(this);
    adRequest.setTag(CID_AD_REQUEST);
    // Execute AdCommand
    adRequest.execute();


  }

  /**
   * A non-zero error code becomes a failure event. Otherwise ad_shape and ad_cd are required,
   * while iserial and ext_color are optional.
   */
  @Override
  public void onCommandCompleted(Command command) {
    // Check Tag of Command
    int cid = command.getTag();

    if (cid == CID_AD_REQUEST) {
      if (adRequest.getErrorCode() != 0) {
        fireAdReceiveFailed(adRequest.getErrorCode(), adRequest.getErrorMsg());
      } else {
        JSONObject body = adRequest.getBody();
        // Reset here so that a response without a usable ext_color does not keep the previous ad's
        // colour.
        bgColor = 0;
        String adShape;

        try {
          adShape = body.getString("ad_shape");
          // ad_cd is kept for the click report URL.
          ad_cd = body.getString("ad_cd");
        } catch (JSONException e) {
          e.printStackTrace();
          // -1 is the only error code this class creates itself; other codes come from the request
          // or the child view.
          fireAdReceiveFailed(-1, "Invalid Protocol");
          return;
        }

        try {
          // The serial is written first, so it does not depend on ext_color.
          if (adData != null && body.has("iserial"))
            adData.put("iserial", body.getString("iserial"));
          // ext_color is expected as six hex digits, RRGGBB, for example "FF8000" gives
          // rgb(255,128,0). A missing, shorter or non-hex value throws, and the catch then keeps
          // bgColor at 0.
          String extColor = body.getString("ext_color");
          if (extColor != null && extColor.length() > 0) {
            bgColor =
                Color.rgb(Integer.parseInt(extColor.substring(0, 2), 16),
                    Integer.parseInt(extColor.substring(2, 4), 16),
                    Integer.parseInt(extColor.substring(4, 6), 16));
          }
        } catch (Throwable e) {
        }


        // Shape "2" gives a rich view. Any other shape uses code_type, which defaults to general
        // when absent: general gives a banner and html gives an RTB view.
        if ("2".equals(adShape)) {
          loadingAdView = new RichAdView(this.getContext());
        } else {

          String code_type = "general";
          try {
            code_type = body.getString("code_type");
          } catch (JSONException e) {

          }

          if ("general".equals(code_type)) {
            loadingAdView = new BannerAdView(this.getContext());

          } else if ("html".equals(code_type)) {
            isRTB = true;
            RTBAdView rtbView = new RTBAdView(this.getContext());
            // Starts 50 dp high; onAdLoaded may resize it.
            rtbView.setLayoutParams(getRTBLayoutParams(50));
            loadingAdView = rtbView;
          } else {
            // An unknown code_type leaves no view, so this response produces neither a loaded
            // event nor a failed event.
            loadingAdView = null;
          }
        }

        if (loadingAdView != null) {
          loadingAdView.setAdItemViewListener(this);
          // The child receives the config and the response body; later callbacks read the landing
          // and network fields back through its getAdInfo.
          loadingAdView.setAdInfo(adConfig, body);
          // The outcome returns through onAdLoaded or onAdLoadFailed below.
          loadingAdView.startLoad();
        }
      }
    }
  }

  /**
   * Sends code 2 for a banner or 4 for an interstitial, with the error code as arg1 and the
   * message as obj. For example, an invalid protocol on a banner sends what=2 and arg1=-1.
   */
  private void fireAdReceiveFailed(int errorCode, String errorMsg) {
    Logger.writeLog(Logger.LogLevel.Debug, errorMsg);

    int e = isInterstitial ? 4 : 2;
    Message msg = eventHandler.obtainMessage(e, errorCode, 0, errorMsg);
    eventHandler.sendMessage(msg);
  }

  /**
   * Sends 1 for a banner or 3 for an interstitial and marks the ad as displayable. It sends
   * nothing if a cancel has already cleared loadingAdView.
   */
  private void fireAdReceived() {
    if (loadingAdView == null)
      return;

    int e = isInterstitial ? 3 : 1;
    Message msg = eventHandler.obtainMessage(e);
    eventHandler.sendMessage(msg);

    hasDisplableAd = true;
  }

  /**
   * Only interstitials send code 7, and only once per load, because the flag is cleared here;
   * banners send no displayed event.
   */
  private void fireAdDisplayed() {
    if (isInterstitial && hasDisplableAd) {
      hasDisplableAd = false;

      Message msg = eventHandler.obtainMessage(7);
      eventHandler.sendMessage(msg);
    }
  }

  /**
   * Code 6 is the same click code that onAdClicked sends directly.
   */
  private void fireAdClicked() {
    Message msg = eventHandler.obtainMessage(6);
    eventHandler.sendMessage(msg);
  }

  /**
   * Handles the response the same way as onCommandCompleted, but builds the views through the
   * create methods below.
   */
  private void handleAdRequest() {
    if (adRequest.getErrorCode() != 0) {
      fireAdReceiveFailed(adRequest.getErrorCode(), adRequest.getErrorMsg());
    } else {
      JSONObject body = adRequest.getBody();
      bgColor = 0;
      String adShape;

      try {
        adShape = body.getString("ad_shape");
        ad_cd = body.getString("ad_cd");
      } catch (JSONException e) {
        e.printStackTrace();
        fireAdReceiveFailed(-1, "Invalid Protocol");
        return;
      }

      try {
        if (adData != null && body.has("iserial"))
          adData.put("iserial", body.getString("iserial"));
        String extColor = body.getString("ext_color");
        if (extColor != null && extColor.length() > 0) {
          bgColor =
              Color.rgb(Integer.parseInt(extColor.substring(0, 2), 16),
                  Integer.parseInt(extColor.substring(2, 4), 16),
                  Integer.parseInt(extColor.substring(4, 6), 16));
        }
      } catch (Throwable e) {
      }

      if ("2".equals(adShape)) {
        loadingAdView = createRichAdView();
      } else {

        String code_type = "general";
        try {
          code_type = body.getString("code_type");
        } catch (JSONException e) {

        }

        if ("general".equals(code_type)) {
          loadingAdView = createBannerAdView();
        } else if ("html".equals(code_type)) {
          loadingAdView = createRTBAdView();
        } else {
          loadingAdView = null;
        }
      }

      if (loadingAdView != null) {
        loadingAdView.setAdItemViewListener(this);
        loadingAdView.setAdInfo(adConfig, body);
        loadingAdView.startLoad();
      }
    }
  }

  private AdItemView createBannerAdView() {

    return new BannerAdView(this.getContext());
  }

  private AdItemView createRichAdView() {

    return new RichAdView(this.getContext());
  }

  /**
   * Also sets isRTB, which makes onAdLoaded resize the loaded view.
   */
  private AdItemView createRTBAdView() {

    // RTB 프로토콜에서 코드 타입이 html 인경우
    RTBAdView rtbView = new RTBAdView(this.getContext());
    rtbView.setLayoutParams(getRTBLayoutParams(50));
    isRTB = true;
    return rtbView;

  }

  /**
   * Width is always 320 dp and height is the given dp, both converted by DisplayUtil.PixelFromDP.
   * Java matches switch labels by value, so the default placed between the cases still centres for
   * 1 and for any value other than 0 or 2.
   */
  private RelativeLayout.LayoutParams getRTBLayoutParams(int dp) {
    int width = DisplayUtil.PixelFromDP(getContext(), 320);
    int height = DisplayUtil.PixelFromDP(getContext(), dp);

    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);

    switch (rtbVAlign) {
      case 0:
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        break;
      default:

        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        break;
      case 2:
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        break;
    }

    return lp;
  }

  /**
   * For RTB ads the view is resized to 50 dp, or to 48 dp when rtb_adnetwork names one specific
   * network; a missing key throws and keeps the current size. The received event always follows,
   * and unless loadOnly is set the view is pushed at once.
   */
  @Override
  public void onAdLoaded(AdItemView adItemView) {

    if (isRTB) {
      int rtbHeight = 50;
      try {

        if (((String) adItemView.getAdInfo().get("rtb_adnetwork"))
            .equals("Cauly")) {
          rtbHeight = 48;
        }

        adItemView.getView().setLayoutParams(getRTBLayoutParams(rtbHeight));
      } catch (JSONException e) {

      }

    }

    if (!(loadOnly)) {
      fireAdReceived();
      pushAdView(adItemView);
      fireAdDisplayed();
    } else {

      fireAdReceived();
    }
  }

  /**
   * Load failures in the child use the same event codes as request failures.
   */
  @Override
  public void onAdLoadFailed(AdItemView adItemView, int errorCode, String errorMsg) {
    fireAdReceiveFailed(errorCode, errorMsg);
  }


  /**
   * landing_url is required and landing_type defaults to web. An unknown type opens nothing, but
   * the click is still reported and code 6 is still sent.
   */
  @Override
  public void onAdClicked(AdItemView adItemView) {
    JSONObject adInfo = adItemView.getAdInfo();

    String landingUrl, landingType;
    landingType = "web";


    try {
      landingUrl = adInfo.getString("landing_url");
      if (adInfo.has("landing_type"))
        landingType = adInfo.getString("landing_type");

    } catch (JSONException e) {
      e.printStackTrace();

      return;
    }

    if (landingUrl == null || landingUrl.length() == 0) {
      Logger.writeLog(Logger.LogLevel.Debug, "Landing url is empty");
      return;
    }

    if (landingType.equals("web")) {
      openUrl(landingUrl);
    } else if (landingType.equals("market")) {

      // URLs with a market, http or https scheme are opened directly.
      if (landingUrl.startsWith("market://") || landingUrl.startsWith("http://")
          || landingUrl.startsWith("https://")) {
        openUrl(landingUrl);
      } else {
        // A value without such a scheme is taken as a package name: the app is launched if it is
        // installed, otherwise its store page is opened.
        boolean execApp = executeApp(landingUrl);
        if (!execApp) {
          gotoMarket(landingUrl);
        }
      }

    } else if (landingType.equals("tstore")) {

      // A bare id becomes a PRODUCT_VIEW URL, so id 123 gives PRODUCT_VIEW/123/0 under that
      // scheme.
      if (!landingUrl.startsWith("tstore://") && !landingUrl.startsWith("http://")) {
        landingUrl = String.format("tstore://PRODUCT_VIEW/%s/0", landingUrl);
      }
      openUrl(landingUrl);
    }


    // Unlike in onNeedOpenUrl, the report and code 6 here do not depend on whether an activity
    // started.
    reportAdClicked();


    Message msg = eventHandler.obtainMessage(6);
    eventHandler.sendMessage(msg);

  }

  private boolean openUrl(String url) {
    boolean openUrl = false;
    Logger.writeLog(Logger.LogLevel.Debug, "Opening Url : " + url);
    String destUrl;
    if (!url.contains(":")) {
      destUrl = "http://" + url;
    } else {
      destUrl = url;
    }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(destUrl));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      PackageManager manager = getContext().getPackageManager();
      List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
      if (!infos.isEmpty()) {
        // Open with the first matching activity
        intent.setClassName(infos.get(0).activityInfo.packageName, infos.get(0).activityInfo.name);
        Logger.writeLog(Logger.LogLevel.Debug,
            "Opening packageName :" + infos.get(0).activityInfo.packageName);
        getContext().startActivity(intent);
        openUrl = true;
      } else {
        getContext().startActivity(intent);
        openUrl = true;
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

    return openUrl;
  }

  /**
   * The click is reported only when an activity was started.
   */
  @Override
  public void onNeedOpenUrl(AdItemView adItemView, String landingUrl) {
    boolean openUrl = openUrl(landingUrl);
    if (openUrl) {
      reportAdClicked();
      fireAdClicked();

    }
  }

  /**
   * Sends a GET to the click endpoint with ad_cd from the last response and does not check the
   * result. Unlike the ad request URL, it carries no udid_use or ad_shape parameter.
   */
  private void reportAdClicked() {
    if ("admixerrtb".equals(adapterName)) {
      // admixerrtb 광고는 여기서 클릭을 보고하지 않음
      return;
    }
    StringBuilder urlBuilder = new StringBuilder(com.admixer.Common.HOUSE_AD_CLICK_URL);
    urlBuilder.append("?ax_key=" + apiKey);
    urlBuilder.append("&ad_cd=" + ad_cd);
    urlBuilder.append("&response_type=json");
    urlBuilder.append("&device_model=" + com.admixer.Common.getDeviceModel());
    urlBuilder.append("&sdk_version=1.4.7");
    urlBuilder.append("&module_version=0.624");
    urlBuilder.append("&os_version=" + com.admixer.Common.getOSVersion());
    urlBuilder.append("&platform=" + com.admixer.Common.PLATFORM);
    String udid = com.admixer.Common.getAndroidAdId(getContext());
    if (udid != null) {
      urlBuilder.append("&udid=" + udid);
    }
    urlBuilder.append("&network=" + com.admixer.Common.getNetworkType(getContext()));
    urlBuilder.append("&lang=" + Locale.getDefault().getLanguage());

    String url = urlBuilder.toString();
    HttpCommand cmd = new HttpCommand();
    cmd.setUrl(url);
    cmd.execute();
  }

  /**
   * Scans the launcher activities for the package and starts the first match in a new task. It
   * returns false for any failure, including a package that is not installed, and the caller then
   * falls back to the store page.
   */
  private boolean executeApp(String packageName) {

    boolean executeApp = false;
    try {
      final PackageManager packageManager = getContext().getPackageManager();
      final Intent intent = new Intent(Intent.ACTION_MAIN, null);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
      // The sort decides which launcher activity is started when the package has more than one.
      Collections.sort(list, new ResolveInfo.DisplayNameComparator(packageManager));

      boolean isFound = false;
      int targetIdx = 0;
      for (int i = 0; i < list.size(); ++i) {
        if (list.get(i).activityInfo.applicationInfo.packageName.equals(packageName)) {
          isFound = true;
          targetIdx = i;
          break;
        }
      }
      if (isFound) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        int flag = Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK;
        i.setFlags(flag);

        final ComponentName cn =
            new ComponentName(list.get(targetIdx).activityInfo.applicationInfo.packageName,
                list.get(targetIdx).activityInfo.name);
        i.setComponent(cn);
        getContext().startActivity(i);
        executeApp = true;
      } else {
        executeApp = false;
      }
    } catch (Throwable e) {
    }

    return executeApp;

  }

  private boolean gotoMarket(String packageName) {
    boolean goMarket = false;

    String url = "market://details?id=" + packageName;
    String.format(url);

    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    PackageManager manager = getContext().getPackageManager();
    List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
    int size = infos.size();
    String pkg = "";
    for (int i = 0; i < size; i++) {
      ResolveInfo info = infos.get(i);
      pkg = info.activityInfo.applicationInfo.packageName;
      try {
        manager.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
      } catch (PackageManager.NameNotFoundException e) {
        pkg = "";
      }
      if (pkg.length() > 0) {
        break;
      }
    }
    if (pkg != null && pkg.length() > 0) {
      intent.setPackage(pkg);
    }
    Logger.writeLog(Logger.LogLevel.Debug, "Opening packageName : " + pkg);
    try {
      Context applicationContext = getContext().getApplicationContext();
      applicationContext.startActivity(intent);
      goMarket = true;
    } catch (Exception exception) {
      // 마켓 열기 예외
    }

    return goMarket;

  }


}
