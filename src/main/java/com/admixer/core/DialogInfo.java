package com.admixer.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One dialog entry of the server config. Its keys: id, issue_point ("start" or "page") and
 * dialog_type are required; issue_page, priority, start_app_version, end_app_version, count
 * (0 when absent: no bound), color ("#RRGGBB"), title, content, content_format ("text" or "html")
 * and landing are optional.
 */
class DialogInfo {
	/**
	 * The order must match DialogType, because the index found here picks the enum constant.
	 */
	private static final String[] TYPE_NAMES = {"notice", "web_landing", "update", "download", "review"};

	int priority;
	String issuePoint;
	String issuePage;
	DialogType dialogType;
	Activity parentActivity;
	int startAppVersion;
	int endAppVersion;
	int count;
	int color;
	String title;
	String content;
	ContentFormat contentFormat;
	String dialogLanding;

	private String baseKey;

	/**
	 * The prefix of this dialog's preference keys, made from its id.
	 */
	String getBaseKey() {
		return baseKey;
	}

	/**
	 * Reads the entry; false when it is not usable: a required key is missing, or the issue point
	 * or dialog type is unknown.
	 */
	boolean init(Context context, JSONObject json) {
		try {
			// id is read first, so an entry without an id fails before anything else.
			baseKey = "UserDialog." + json.getString("id");
			issuePoint = json.getString("issue_point");
			if (!issuePoint.equals("start") && !issuePoint.equals("page"))
				return false;
			int type = Arrays.asList(TYPE_NAMES).indexOf(json.getString("dialog_type"));
			if (type < 0)
				return false;
			dialogType = DialogType.values()[type];
			// The null default keeps an absent value null rather than empty.
			issuePage = json.optString("issue_page", null);
			// Absent numbers read as 0.
			priority = json.optInt("priority");
			startAppVersion = json.optInt("start_app_version");
			endAppVersion = json.optInt("end_app_version");
			count = json.optInt("count");
			// An unparsable colour throws IllegalArgumentException, which makes the whole entry
			// unusable.
			color = Color.parseColor(json.optString("color", "#1E88E5"));
			title = json.optString("title");
			content = json.optString("content");
			contentFormat = "html".equals(json.optString("content_format")) ? ContentFormat.Html : ContentFormat.Text;
			dialogLanding = json.optString("landing", null);
			return true;
		} catch (JSONException | IllegalArgumentException e) {
			return false;
		}
	}
}
