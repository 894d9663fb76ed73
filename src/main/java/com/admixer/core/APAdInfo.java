/*
 * Holds the settings for one ad request: the app code, the ad shape, the interstitial and half-ad
 * types with their popup button options, banner sizing and request timing. The popup setters copy
 * known keys from a JSON object onto a fresh option object. The timing setters stamp the wall
 * clock before and after the request.
 */
package com.admixer.core;

import com.admixer.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class APAdInfo {
    public String appCode;
    /**
     * Compared as a string in APAdLoader: "1" banner, "2" interstitial, "3" half ad; any other
     * value adds no ad_shape parameter, and the value must not be null there.
     */
    public String adShape;
    /**
     * A value of 2 selects the NCPI request URL in APAdLoader; any other value uses the default URL.
     */
    public int rtbType = 1; //rtbType admixer Default = 1, ncpi = 2 
    /**
     * When true, APAdLoader sizes the ad from the display and the proportion field, and it skips
     * both the Device size script and the beacon on later page loads.
     */
    public boolean isBanner;

    // 전면 광고
    public InterstitialAdType interstitialAdType = InterstitialAdType.Basic;
    public APAdInterstitialPopupOption adPopupOption;
    // 반전면 광고
    public HalfAdType halfAdType = HalfAdType.Basic;
    public APAdHalfPopupOption halfAdPopupOption;
    public boolean isSetBackgroundAlpha = true;

    /**
     * Banner placement in APAdView: 0 top, 1 centre, 2 bottom.
     */
    public int imageMode;

    /**
     * Only the exact value "proportional" sends the computed banner size; any other value sends a
     * fixed 320 by 50.
     */
    public String bannerHeight = "proportional";
    /**
     * Percent of the display height used as the banner height, with a floor of 50 dp.
     */
    public int proportion = 10;
    public int closeDelay;

    /**
     * Milliseconds since the epoch, set by APAdLoader around each ad request.
     */
    long adRequestStartTime = 0;
    long adRequestEndTime = 0;

    public APAdInfo() {
    }

    /**
     * 전면 광고 타입 설정 <br/>
     * 광고 타입 : Basic, Popup
     */
    public void setInterstitialAdType(InterstitialAdType type) {
        // A null type keeps the current value, which is Basic unless it was set earlier.
        if (type == null) return;

        interstitialAdType = type;

        Logger.writeLog(Logger.LogLevel.Debug, "AdPack Interstitial Ad Type Setted : " + interstitialAdType);
    }

    /**
     * 전면 고급형(Popup) 광고 설정
     */
    public void setInterstitialPopupOption(JSONObject options) {
        // Replaced before the null check, so a null argument resets the options to a fresh object
        // instead of keeping the earlier ones.
        adPopupOption = new APAdInterstitialPopupOption();
        if (options == null) return;

        // Keys absent from the JSON keep their defaults; a present key of the wrong type throws
        // and stops the copy, leaving the keys already read applied.
        try {
            if (options.has("disable_backKey"))
                adPopupOption.isDisableBackKey = options.getBoolean("disable_backKey");
            if (options.has("left_button_text"))
                adPopupOption.leftButtonText = options.getString("left_button_text");
            if (options.has("left_button_color"))
                adPopupOption.leftButtonColor = options.getString("left_button_color");
            if (options.has("right_button_text"))
                adPopupOption.rightButtonText = options.getString("right_button_text");
            if (options.has("right_button_color"))
                adPopupOption.rightButtonColor = options.getString("right_button_color");
            if (options.has("button_frame_color"))
                adPopupOption.buttonFrameColor = options.getString("button_frame_color");
            if (options.has("use_right_button"))
                adPopupOption.isUseRightButton = options.getBoolean("use_right_button");

            Logger.writeLog(Logger.LogLevel.Debug, "AdPack Popup Option Setted");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 반전면 광고 타입 설정 <br/>
     * 광고 타입 : Basic, Popup
     */
    public void setHalfAdType(HalfAdType type) {
        if (type == null) return;
        this.halfAdType = type;
        Logger.writeLog(Logger.LogLevel.Debug, "AdPack Half Ad Type Setted : " + halfAdType);
    }

    /**
     * 반전면 고급형(Popup) 광고 설정
     */
    public void setHalfAdPopupOption(JSONObject options) {
        // Uses the same key names and handling as the interstitial popup options, but writes onto
        // the half-ad option object.
        halfAdPopupOption = new APAdHalfPopupOption();
        if (options == null) return;

        try {
            if (options.has("disable_backKey"))
                halfAdPopupOption.isDisableBackKey = options.getBoolean("disable_backKey");
            if (options.has("left_button_text"))
                halfAdPopupOption.leftButtonText = options.getString("left_button_text");
            if (options.has("left_button_color"))
                halfAdPopupOption.leftButtonColor = options.getString("left_button_color");
            if (options.has("right_button_text"))
                halfAdPopupOption.rightButtonText = options.getString("right_button_text");
            if (options.has("right_button_color"))
                halfAdPopupOption.rightButtonColor = options.getString("right_button_color");
            if (options.has("button_frame_color"))
                halfAdPopupOption.buttonFrameColor = options.getString("button_frame_color");
            if (options.has("use_right_button"))
                halfAdPopupOption.isUseRightButton = options.getBoolean("use_right_button");

            Logger.writeLog(Logger.LogLevel.Debug, "AdPack HalfAd Popup Option Setted");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setAdRequestStartTime() {
        adRequestStartTime = System.currentTimeMillis();
    }

    public void setAdRequestEndTime() {
        adRequestEndTime = System.currentTimeMillis();
    }

    public enum InterstitialAdType {
        Basic, Popup
    }

    public enum HalfAdType {
        Basic, Popup
    }

}
