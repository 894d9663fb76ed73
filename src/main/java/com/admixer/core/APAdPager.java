/*
 * Lays out an ad's web views as pages stacked in one frame and shows one page at a time.
 * setAdLoader must be called first. It reads the impression type and creative size from the
 * loader, adds one scaled web view per page, and hides every page but page 0. next() hides the
 * current page, moves on with wrap-around to page 0, shows the new page and asks the loader for
 * the web views from that page onward. Pages are found again by the "page<N>" view tag that
 * getPageView sets.
 */
package com.admixer.core;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

public class APAdPager extends FrameLayout {
	APAdLoader adLoader;
	private APAdLoader.ImpType impType;
	private int pageCount;
	private int currentPage;
	/**
	 * Area the creative is fitted into by getScaleRatio; it must be non-null before setAdLoader
	 * runs for FrontFull or Half.
	 */
	private Rect displayFrame;
	int goodsWidth, goodsHeight;

	public APAdPager(Context context, Rect dispFrame) {
		super(context);
		displayFrame = dispFrame;
	}

	public void setAdLoader(APAdLoader loader) {
		adLoader = loader;
		impType = adLoader.getImpType();
		goodsWidth = adLoader.getWidth();
		goodsHeight = adLoader.getHeight();

		currentPage = 0;
		pageCount = getPageCount(impType);
		// Only page 0 starts visible. For Band, getPageView returns null, and no page is added.
		for (int i = 0; i < pageCount; i++) {
			View v = getPageView(impType, i);
			if (v == null)
				continue;
			addView(v);
			if (i != 0)
				v.setVisibility(View.INVISIBLE);
		}
	}

	public float getScaleRatio(APAdLoader.ImpType impType) {
		float ratio = 1.0f;
		// Band and any other type keep a ratio of 1.0.
		switch (impType) {
		case Half:
		case FrontFull:
			// Example: a 320x480 creative (aspect 0.667) in a 1080x1920 frame (aspect 0.5625) is
			// the wider of the two, so it scales by width: 1080/320 = 3.375, giving a height of
			// 1620, which fits within 1920. A popup then gives 3.375 * 0.85 = 2.869.
			ratio = goodsWidth * 1.0f / goodsHeight > displayFrame.width() * 1.0f / displayFrame.height() ? 
					displayFrame.width() * 1.0f / goodsWidth : displayFrame.height() * 1.0f / goodsHeight; // width 기준, height 기준 중 한개만 충족되도록 설정.
			if(impType.equals(APAdLoader.ImpType.FrontFull) && adLoader.adInfo.interstitialAdType.equals(APAdInfo.InterstitialAdType.Popup)) {
				ratio *= 0.85;
			}
			else if(impType.equals(APAdLoader.ImpType.Half) && adLoader.adInfo.halfAdType.equals(APAdInfo.HalfAdType.Popup)) {
				ratio *= 0.85;
			}
			break;
		}
		return ratio;
	}

	/**
	 * Types other than Band, FrontFull and Half get 0 pages, so setAdLoader adds nothing for them.
	 */
	public int getPageCount(APAdLoader.ImpType impType) {
		int count = 0;
		switch (impType) {
		case Band:
			count = adLoader.getWebViewCount();
			break;
		case FrontFull:
		case Half:
			count = adLoader.getWebViewCount();
			break;
		}
		return count;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void next() {
		if (!canNext())
			return;

		View prev = findPageView(currentPage);
		if (prev == null)
			return;
		prev.setVisibility(View.INVISIBLE);

		++currentPage;
		// Wraps around: with 3 pages, calling next on page 2 returns to page 0.
		if (currentPage >= pageCount)
			currentPage = 0;
		View v = findPageView(currentPage);
		if (v == null)
			return;
		v.setVisibility(View.VISIBLE);
		
		int n = adLoader.getWebViewCount();
		int pagesize = adLoader.getPageSize();
		// Pages map one-to-one to web views: requests the new page's web view and the ones after
		// it, pagesize of them, capped at the web view count.
		for(int i = currentPage, j = 0; j < pagesize && i < n; i++, j++) {
			adLoader.getWebView(i, true);
		}
	}

	public boolean canPrev() {
		return currentPage > 0;
	}

	public boolean canNext() {
		// True whenever there are two or more pages, whatever the current page is, because next
		// wraps.
		return pageCount >= 2;
	}

	private View findPageView(int pageIndex) {
		return findViewWithTag("page" + pageIndex);
	}

	private View getPageView(APAdLoader.ImpType impType, int pageIndex) {
		switch (impType) {
		case FrontFull:
		case Half:
			int width = goodsWidth;
			int height = goodsHeight;
			float ratio = getScaleRatio(impType);

			// The second argument is true only for page 0, the page that starts visible.
			View v = adLoader.getWebView(pageIndex, pageIndex == 0);
			LayoutParams params = new LayoutParams((int) (width * ratio), (int) (height * ratio));
			v.setLayoutParams(params);
			v.setTag("page" + pageIndex);
			return v;
		default:
			return null;
		}
	}
}
