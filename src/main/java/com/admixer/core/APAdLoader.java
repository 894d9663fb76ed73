/*
 * Builds an ad request URL from an APAdInfo and device data, runs it as a JSON command, and turns
 * the response into one WebView per html_code_N entry. onCommandCompleted reads the response; only
 * the first getPageSize pages load at once, and getWebView loads the others when asked. Page and
 * error callbacks report through sendSingleEvent: kind 1 for the load result, sent once under the
 * guard of isEventFired, and kind 2 for a click with its URL. setAdRect and setDisplayFrame must
 * be called before interstitial or half-ad pages load, because sizing reads both rects.
 * stopRequest cancels the command and tears down every WebView.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.admixer.Command;
import com.admixer.Common;
import com.admixer.DisplayUtil;
import com.admixer.JSONCommand;
import com.admixer.Logger;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 커맨드를 통해서 광고를 가져오는 클래스
 */
class APAdLoader extends APSingleEventHandler implements Command.OnCommandCompletedListener {
    /**
     * One item per html_code_N page, in page order, so list index 0 is page 1; stopRequest empties
     * it.
     */
    ArrayList<WebViewItem> webViewItems = new ArrayList<>();

    APAdInfo adInfo;
    /**
     * Response body, set when the command succeeds and read by getTitle, getImpType and
     * getWebView; it is null until then.
     */
    JSONObject resultData;
    /**
     * The ssp_adnet value from the response; a missing key fails the load.
     */
    String sspAdNet;
    private Context context;

    private JSONCommand jsonCommand = null;
    private Rect adRect;
    private Rect displayFrame;
    /**
     * Set by startRequest and cleared only by stopRequest, so a loader sends one request until it
     * is stopped.
     */
    private boolean isRequesting = false;
    /**
     * Allows only one load-result event, whether success or WebView error; nothing here resets it,
     * so pages that finish later send beacons instead.
     */
    boolean isEventFired;

    public APAdLoader(Context context, APAdInfo adInfo) {
        this.adInfo = adInfo;
        this.context = context;
    }

    public void setAdRect(Rect frame) {
        if (frame == null) {
            adRect = null;
            return;
        }
        // The rect is copied, so later changes by the caller don't move the ad size;
        // onCommandCompleted later overwrites this copy with the size from the response.
        adRect = new Rect(frame);
    }

    public void setDisplayFrame(Rect frame) {
        if (frame == null) {
            displayFrame = null;
            return;
        }
        displayFrame = new Rect(frame);
    }

    public String getTitle() {
        try {
            return resultData.getString("title");
        } catch (Throwable e) {
            // Fallback when there is no response or no title key; catching Throwable also covers a
            // null resultData.
            return "\uc624\ub298\uc758 \ucd94\ucc9c";
        }
    }

    public int getHeight() {
        int height;
        if (this.adInfo.isBanner) {
            // 화면사이즈의 비례 값
            double displayHeight = DisplayUtil.getDisplayHeight(context);
            double proportion = adInfo.proportion;
            proportion *= 0.01;
            height = (int) (displayHeight * proportion);

            int minPixel = DisplayUtil.PixelFromDP(context, 50);
            if (height < minPixel) height = minPixel;
        } else {
            // Non-banner sizes come from adRect, which must be set first.
            height = adRect.height();
        }
        return height;
    }

    public int getWidth() {
        int width;
        if (adInfo.isBanner) {
            // Banners always span the full display width.
            width = DisplayUtil.getDisplayWidth(context);
        } else {
            width = adRect.width();
        }
        return width;
    }

    public void startRequest() {
        if (isRequesting) return;
        isRequesting = true;
        StringBuilder builder;
        if(adInfo.rtbType == 2) {
            builder = new StringBuilder(Common.AP_AD_NCPI_REQUEST_URL);
        } else {
            builder = new StringBuilder(Common.AP_AD_REQUEST_URL);
        }
        // App Id
        builder.append("?ax_key=" + adInfo.appCode);
        // Platform
        builder.append("&platform=" + Common.PLATFORM);
        // SDK
        builder.append("&sdk=" + Common.PLATFORM);
        // Ad Shape
        if (adInfo.adShape.equals("1"))
            builder.append("&ad_shape=banner");
        else if (adInfo.adShape.equals("2"))
            builder.append("&ad_shape=interstitial");
        else if (adInfo.adShape.equals("3"))
            builder.append("&ad_shape=half");
        // Device Model
        builder.append("&device_model=" + Common.getDeviceModel());
        // OS version
        builder.append("&os_version=" + Common.getOSVersion());
        // SDK version
        builder.append("&sdk_version=1.4.7");
        // Module version
        builder.append("&module_version=0.624");
        // Network
        builder.append("&network=" + Common.getNetworkType(this.context));
        // Language
        builder.append("&lang=" + Locale.getDefault().getLanguage());
        // interstitial Ad Type
        if (adInfo.adShape.equals("2"))
            builder.append(adInfo.interstitialAdType.equals(APAdInfo.InterstitialAdType.Basic) ? "&interstitial_ad_type=basic" : "&interstitial_ad_type=popup");
            // half Ad Type
        else if (adInfo.adShape.equals("3"))
            builder.append(adInfo.halfAdType.equals(APAdInfo.HalfAdType.Basic) ? "&half_ad_type=basic" : "&half_ad_type=popup");

        // Size parameters are sent only for banners that have an ad rect set; the proportional
        // mode converts the computed pixel size to dp.
        if (adRect != null && adInfo.isBanner) {
            if (adInfo.bannerHeight.equals("proportional")) {
                // Width
                builder.append("&width=" + DisplayUtil.DPFromPixel(context, getWidth()));
                // Height
                builder.append("&height=" + DisplayUtil.DPFromPixel(context, getHeight()));
            } else {
                builder.append("&width=320");
                builder.append("&height=50");
            }
        }

        // Android AdId
        String adId = Common.getAndroidAdId(context);
        // The advertising ID is sent only when it is available; udid_use is sent either way.
        if (adId != null) builder.append("&udid=" + adId);
        if (Common.getAdIdLimited())
            builder.append("&udid_use=0");
        else
            builder.append("&udid_use=1");
        // Carrier
        builder.append("&carrier=" + Common.getCarrier(context));
        // Pack Name
        builder.append("&pack_name=" + Common.getPackageName(context));

        jsonCommand = new JSONCommand(context, builder.toString());
        jsonCommand.setOnCommandResult(this);
        // Tag 1 marks this as the ad request, which is the only tag onCommandCompleted handles.
        jsonCommand.setTag(1);

        // The start is stamped just before the command runs, and onCommandCompleted stamps the
        // end, so the pair spans the command.
        adInfo.setAdRequestStartTime();
        jsonCommand.execute();
    }

    public void stopRequest() {
        // Does nothing when no request is active, so a second call has no effect.
        if (!isRequesting) return;

        Logger.writeLog(Logger.LogLevel.Debug, "AdPack Stop Request");

        isRequesting = false;

        if (jsonCommand != null) {
            jsonCommand.cancel();
            jsonCommand = null;
        }

        // Each WebView is blanked, stopped and detached from its client so that pending page
        // callbacks no longer reach this loader; removing from the front ends the loop once the
        // list is empty.
        while(this.webViewItems.size() > 0) {
            WebViewItem item = this.webViewItems.get(0);
            this.webViewItems.remove(0);
            item.webView.loadUrl("about:blank");
            item.webView.stopLoading();
            item.webView.setWebViewClient(null);
            item.webView = null;
        }

        Logger.writeLog(Logger.LogLevel.Debug, "Request Stopped");

        singleEventListener = null;
    }

    public JSONObject getResultData() {
        return resultData;
    }

    @SuppressLint("DefaultLocale")
    public ImpType getImpType() {
        // band/frontfull/half
        try {
            String impType = resultData.getString("imp_type");
            // Matching ignores case; an unknown value or a missing key falls back to FrontFull.
            impType = impType.toLowerCase();

            if ("band".equals(impType)) {
                return ImpType.Band;
            } else if ("frontfull".equals(impType)) {
                return ImpType.FrontFull;
            } else if ("half".equals(impType)) {
                return ImpType.Half;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ImpType.FrontFull; // Default
    }

    public WebView getWebView(int pageIndex, boolean load) {
        WebViewItem item = this.webViewItems.get(pageIndex);
        // Loads a page lazily: with load true and the page still in Init, it reads
        // html_code_(pageIndex+1), so index 0 loads html_code_1. A page that is already loading or
        // loaded is returned as is, and an index out of range throws.
        if (load && item.status == WebViewStatus.Init) {
            int index = pageIndex + 1;
            resultData = jsonCommand.getBody();
            try {
                JSONObject jsonHtml = resultData.getJSONObject("html");
                String htmlKey = "html_code_" + index;
                loadHtmlWithWebView(item, jsonHtml.getString(htmlKey));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return item.webView;
    }

    public int getWebViewCount() {
        return this.webViewItems.size();
    }

    @Override
    public void onCommandCompleted(Command command) {
        // Ad Request
        if (command.getTag() == 1) {
            adInfo.setAdRequestEndTime();

            // Error code 0 means success; any other code is passed on as a failed load, together
            // with the command's message.
            int error = jsonCommand.getErrorCode();
            if (error == 0) {
                resultData = jsonCommand.getBody();
                try {
                    // Any missing key or wrong type here reports Invalid Protocol with code -1 and
                    // stops before any WebView is made.
                    sspAdNet = resultData.getString("ssp_adnet");

                    // A missing width or height fails the load; positive values replace the ad
                    // rect, which must already be set.
                    int width = resultData.getInt("width");
                    int height = resultData.getInt("height");
                    if (width > 0 && height > 0) {
                        this.adRect.set(0, 0, width, height);
                    }
                } catch (Throwable throwable) {
                    sendSingleEvent(1, -1, 0, "Invalid Protocol");
                    return;
                }

                // HTML 코드: 다음 html_code_N 키가 없을 때까지 읽는다.
                try {
                    JSONObject jsonHtml = resultData.getJSONObject("html");
                    // Only the first getPageSize pages load now; later pages get a WebView in the
                    // Init state and load through getWebView.
                    int pageSize = getPageSize();
                    // The loop has no end condition: it stops when getString throws for the first
                    // missing html_code_N, which lands in the catch below.
                    for (int index = 1; ; index++) {
                        String htmlKey = "html_code_" + index;
                        String html = jsonHtml.getString(htmlKey);
                        Logger.writeLog(Logger.LogLevel.Debug, "Html" + index + " : " + html);

                        WebViewItem item = new WebViewItem();
                        // The item is added before its page loads, so findWebViewItem can find it
                        // from the page callbacks.
                        this.webViewItems.add(item);
                        item.status = WebViewStatus.Init;

                        final APAdWebView webView = new APAdWebView(context);
                        item.webView = webView;

                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);

                                WebViewItem item = findWebViewItem(view);
                                // Each page reports once: further finish or error callbacks for
                                // the same view are ignored, so navigation inside an ad does not
                                // count again.
                                if (item.status == WebViewStatus.Loaded) return;
                                item.status = WebViewStatus.Loaded;

                                item.webView.initOnTouchListener();

                                if (isEventFired == false) {
                                    boolean eventFire = true;

                                    // Success is sent only when no page is still Loading; Init
                                    // pages waiting for getWebView don't block it, so with one
                                    // page loaded up front the first finish triggers it.
                                    for (int index = 0; index < webViewItems.size(); index++) {
                                        if (webViewItems.get(index).status == WebViewStatus.Loading) {
                                            eventFire = false;
                                            break;
                                        }
                                    }

                                    if (eventFire) {
                                        isEventFired = true;
                                        sendSingleEvent(1, 0);
                                    }
                                } else {
                                    // Once the load result has gone out, a page that finishes
                                    // later, such as one loaded through getWebView, runs the
                                    // beacon script for non-banner ads.
                                    if (adInfo.isBanner == false) sendBeacon(view);
                                }
                            }

                            @Override
                            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                WebViewItem item = findWebViewItem(view);
                                // An error after the page has already finished or failed is
                                // ignored; the first error before any result fails the whole load
                                // with code 2.
                                if (item.status == WebViewStatus.Loaded) return;
                                item.status = WebViewStatus.Loaded;

                                if (isEventFired == false) {
                                    isEventFired = true;
                                    sendSingleEvent(1, 2, 0, "WebView Error");
                                }
                            }

                            // Navigations that the view flags as clicked are reported as a click
                            // event with the URL and kept out of the WebView, and the flag is then
                            // reset so the next navigation is checked again; all other navigations
                            // load in the WebView.
                            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                                APAdWebView apAdWebView = (APAdWebView) view;
                                if (apAdWebView.wasClicked()) {
                                    sendSingleEvent(2, 0, 0, url);
                                    apAdWebView.resetUserClick();
                                    return true;
                                }
                                return false;
                            }
                        });

                        if (index <= pageSize) {
                            // pageSize 만큼만 로드하고, 나머지는 딜레이한다.
                            Logger.writeLog(Logger.LogLevel.Debug, "Initial HTML Loading");
                            loadHtmlWithWebView(item, html);
                        }
                    }
                } catch (Throwable e) {
                    // No html object or no html_code_1: there is no page, and the load fails.
                    if (webViewItems.isEmpty()) sendSingleEvent(1, -1, 0, "Invalid Protocol");
                }
                return;
            }

            sendSingleEvent(1, error, 0, jsonCommand.getErrorMsg());
        }
    }

    public int getPageSize() {
        // Every impression type returns 1, so only html_code_1 loads when the response arrives.
        switch (getImpType()) {
            case Band: {
                return 1;
            }
            case FrontFull: {
                return 1;
            }
            case Half: {
                return 1;
            }
        }
        return 1;
    }

    @SuppressWarnings("unused")
    private void handleRequestAd() {
        int error = jsonCommand.getErrorCode();
        if (error == 0) {
            resultData = jsonCommand.getBody();
            try {
                sspAdNet = resultData.getString("ssp_adnet");

                int width = resultData.getInt("width");
                int height = resultData.getInt("height");
                if (width > 0 && height > 0) {
                    this.adRect.set(0, 0, width, height);
                }
            } catch (Throwable throwable) {
                sendSingleEvent(1, -1, 0, "Invalid Protocol");
                return;
            }

            try {
                JSONObject jsonHtml = resultData.getJSONObject("html");
                int pageSize = getPageSize();
                for (int index = 1; ; index++) {
                    String htmlKey = "html_code_" + index;
                    String html = jsonHtml.getString(htmlKey);
                    Logger.writeLog(Logger.LogLevel.Debug, "Html" + index + " : " + html);

                    WebViewItem item = this.createWebViewItem();

                    if (index <= pageSize) {
                        // pageSize 만큼만 로드하고, 나머지는 딜레이한다.
                        Logger.writeLog(Logger.LogLevel.Debug, "Initial HTML Loading");
                        loadHtmlWithWebView(item, html);
                    }
                }
            } catch (Throwable e) {
                if (webViewItems.isEmpty()) sendSingleEvent(1, -1, 0, "Invalid Protocol");
            }
            return;
        }

        sendSingleEvent(1, error, 0, jsonCommand.getErrorMsg());
    }

    /**
     * Builds an item with the same page callbacks as the loop in onCommandCompleted and appends it
     * to webViewItems in the Init state.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private WebViewItem createWebViewItem() {
        WebViewItem adItem = new WebViewItem();
        this.webViewItems.add(adItem);
        adItem.status = WebViewStatus.Init;

        final APAdWebView webView = new APAdWebView(context);
        adItem.webView = webView;

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                WebViewItem item = findWebViewItem(view);
                if (item.status == WebViewStatus.Loaded) return;
                item.status = WebViewStatus.Loaded;

                item.webView.initOnTouchListener();

                if (isEventFired == false) {
                    boolean eventFire = true;

                    for (int index = 0; index < webViewItems.size(); index++) {
                        if (webViewItems.get(index).status == WebViewStatus.Loading) {
                            eventFire = false;
                            break;
                        }
                    }

                    if (eventFire) {
                        isEventFired = true;
                        sendSingleEvent(1, 0);
                    }
                } else {
                    if (adInfo.isBanner == false) sendBeacon(view);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                WebViewItem item = findWebViewItem(view);
                if (item.status == WebViewStatus.Loaded) return;
                item.status = WebViewStatus.Loaded;

                if (isEventFired == false) {
                    isEventFired = true;
                    sendSingleEvent(1, 2, 0, "WebView Error");
                }
            }

            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                APAdWebView apAdWebView = (APAdWebView) view;
                if (apAdWebView.wasClicked()) {
                    sendSingleEvent(2, 0, 0, url);
                    apAdWebView.resetUserClick();
                    return true;
                }
                return false;
            }
        });

        return adItem;
    }

    /**
     * Has an effect only if the loaded HTML defines Nas.setSendBeacon.
     */
    static void sendBeacon(WebView view) {
        String js = "javascript:Nas.setSendBeacon()";
        view.loadUrl(js);
    }

    private void loadHtmlWithWebView(WebViewItem adItem, String html) {
        Logger.writeLog(Logger.LogLevel.Debug, html);

        // Interstitial and half-ad pages get a script defining Device.width and Device.height as
        // the scaled ad size in dp; for example a 300x250 ad on a 1080x1920 frame scales by 3.6 to
        // 1080x900 pixels, or by 3.06 to 918x765 for a popup.
        if (adInfo.isBanner == false) {
            int width = adRect.width();
            int height = adRect.height();
            float scaleRatio = getScaleRatio(width, height);

            width *= scaleRatio;
            height *= scaleRatio;

            String js_info = "<script type=\"text/javascript\">" + "Device = {}; " + "Device.width = " + DisplayUtil.DPFromPixel(context, width) + ";" + "Device.height = " + DisplayUtil.DPFromPixel(context, height) + ";" + "</script>";
            html = js_info + html;
        }

        // Marked Loading before the load starts, so the success check in onPageFinished waits for
        // this page.
        adItem.status = WebViewStatus.Loading;
        // The base URL gives relative URLs in the inline HTML a base to resolve against.
        adItem.webView.loadDataWithBaseURL("http://localhost", html, "text/html",
                "utf-8", null);
    }

    /**
     * Matches by reference and returns null for a view that is no longer in the list, such as
     * after stopRequest.
     */
    final WebViewItem findWebViewItem(WebView webView) {
        for (int index = 0; index < webViewItems.size(); index++) {
            WebViewItem item = webViewItems.get(index);
            if (item.webView == webView) return item;
        }
        return null;
    }

    /**
     * Scale that fits the ad inside the display frame keeping aspect; e.g. a 320x480 ad (0.667) is
     * wider than a 1080x1920 frame (0.5625), so the width limits it: 1080/320 = 3.375.
     * Popup interstitials and popup half ads take 85% of that. Needs the display frame and nonzero
     * sizes.
     */
    public float getScaleRatio(int webViewWidth, int webViewHeight) {
        int containerWidth = displayFrame.width();
        int containerHeight = displayFrame.height();

        float webViewRatio = (webViewWidth * 1.0f) / (webViewHeight * 1.0f);
        float containerRatio = (containerWidth * 1.0f) / (containerHeight * 1.0f);

        float ratio;
        if (webViewRatio > containerRatio) {
            ratio = (displayFrame.width() * 1.0f) / (webViewWidth * 1.0f);
        } else {
            ratio = (displayFrame.height() * 1.0f) / (webViewHeight * 1.0f);
        }

        // Shape "3" checks the half-ad type; every other shape, banners included, checks the
        // interstitial type.
        if ("3".equals(adInfo.adShape) ? adInfo.halfAdType.equals(APAdInfo.HalfAdType.Popup)
                : this.adInfo.interstitialAdType.equals(APAdInfo.InterstitialAdType.Popup)) {
            ratio = (float) (ratio * 0.85);
        }
        return ratio;
    }

    public class VideoManager {
        @JavascriptInterface
        public void onReady() {
        }

        public void onPlay() {
        }

        public void onPause() {

        }

        public void onReach() {
        }

        public void onEnd() {
        }

        public void onClose(String reason) {
        }

        public void onMute() {

        }
    }

    /**
     * The values of the response's imp_type key: band, frontfull and half.
     */
    enum ImpType {
        Band, FrontFull, Half
    }

    /**
     * Init means the item exists but its page has not loaded; Loading means the HTML was handed to
     * the WebView; Loaded means the page finished or failed.
     */
    enum WebViewStatus {
        Init, Loading, Loaded,
    }

    class WebViewItem {
        APAdWebView webView;
        WebViewStatus status;
    }
}
