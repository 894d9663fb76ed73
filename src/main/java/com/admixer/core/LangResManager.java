/*
 * Returns fixed button and notice strings in Korean, Japanese or Chinese, and in English for any
 * other device language.
 */
package com.admixer.core;

import java.util.Locale;

public class LangResManager {
	
	public enum MsgId { OK, Update, Close, Review, Open, Download, Cancel, NotToday, NoTStore };
	
	// Columns: Korean, English, Japanese, Chinese
	private static String[][] messageList = {
		{"닫기", "OK", "閉じる", "关闭"},
		{"업데이트", "Update Now", "アップデート", "更新"},
		{"닫기", "Later", "閉じる", "关闭"},
		{"리뷰남기기", "Rate Now", "レビューを書く", "发表评论"},
		{"열기", "Open", "開く", "开盘"},
		{"다운로드", "Install", "ダウンロード", "下载"},
		{"취소", "Later", "キャンセル", "取消"},
		{"오늘 더 이상 보지 않기", "Don't show this message again today", "今日はもう表示しない", "今天, 要停止"},
		{"T-Store 클라이언트가 설치되어 있지 않습니다.", "No T-Store Client", "No T-Store Client", "No T-Store Client" }
	};
	
	public static String getMessage(MsgId msgId) {
		// Rows are picked by enum ordinal, so messageList rows must stay in MsgId order; a
		// constant without a row throws ArrayIndexOutOfBoundsException.
		return messageList[msgId.ordinal()][getLanguageIndex()];
	}
	
	private static int getLanguageIndex() {
		// Only the language prefix is checked, so region variants such as zh_TW share one column.
		String lang = Locale.getDefault().getLanguage();
		if(lang.startsWith("ko")) return 0;
		if(lang.startsWith("ja")) return 2;
		if(lang.startsWith("zh")) return 3;
		
		return 1;
	}
}
