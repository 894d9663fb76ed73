/*
 * Shows a loaded ad full screen in a translucent dialog over the host Activity, with a drawn close
 * button in its top-right corner. loadInterstitialAd must run before pushAdView, because
 * pushAdView builds the dialog, the sizes and the orientation change from the stored Activity.
 * While the dialog is up the Activity is held in portrait, and its earlier requested orientation
 * is kept in currentOrientation. Dismissing the dialog reaches onDismiss, which posts the closed
 * event and calls stop. stop cancels the request, unbinds the ad view, dismisses the dialog,
 * detaches this view and restores the orientation, and it does all this only once.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.admixer.ControlUtil;
import com.admixer.DisplayUtil;

public class InterstitialAdView extends BaseAdView 
implements DialogInterface.OnDismissListener, View.OnClickListener {
	private Activity mActivity = null;
	private Dialog mDialog;
	private boolean isStopped = false;
	/**
	 * -100 marks that no orientation has been saved; stop restores the saved value only when the
	 * field holds something else.
	 */
	private int currentOrientation = -100;
	
	public InterstitialAdView(Context context) {
		super(context);
		
		isInterstitial = true;
	}
	
	public void loadInterstitialAd(Activity activity, Handler handler) {
		// Kept for pushAdView, which uses it as the dialog owner, for the display size and for the
		// orientation change.
		this.mActivity = activity;
		
		internalStart(handler);
		
	}
	
	// Rounded square with an "X" drawn on it, scaled to a 720x1280 reference screen
	class CloseShape extends Shape
	{
		private int shapeColor;
		/**
		 * Picked from shapeColor's brightness so the X contrasts with the square: black above 0.8,
		 * white otherwise.
		 */
		private int crossColor;
		private RectF myRect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
		private RectF lineRect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
		private float widthRatio, heightRatio;
		/**
		 * Swaps the fill and cross colors; pushAdView uses it for the pressed state.
		 */
		private boolean inverse;
		
		public CloseShape(int color, float wRatio, float hRatio, boolean inverse) {
			shapeColor = color;
			widthRatio = wRatio;
			heightRatio = hRatio;
			this.inverse = inverse;
			
			if(DisplayUtil.getColorBrightness(shapeColor) > 0.8)
				this.crossColor = Color.BLACK;
			else
				this.crossColor = Color.WHITE;
		}

		@Override
		public void draw(Canvas canvas, Paint paint) {
			paint.setColor(inverse ? crossColor : shapeColor);
			
			// The square is inset 15 reference units on every side, so a 67-unit button at ratio 1
			// leaves a 37-unit square, and lineMargin = 7 * 37 / 37 = 7 trims each bar to 37 - 14
			// = 23 units.
			myRect.left = 15.0f * widthRatio;
			myRect.top = 15.0f * heightRatio;
			myRect.right = myRect.left + this.getWidth() - 2 * myRect.left;
			myRect.bottom = myRect.top + this.getHeight() - 2 * myRect.top;
			float xRadius = 8.0f * widthRatio;
			float yRadius = 8.0f * heightRatio;
			float lineHalfThick = 3.0f * widthRatio;
			float lineMargin = 7.0f * myRect.width() / 37.0f;
			
			canvas.drawRoundRect(myRect, xRadius, yRadius, paint);
			
			lineRect.set(myRect.left + lineMargin
					, myRect.top + myRect.height() / 2.0f - lineHalfThick
					, myRect.right - lineMargin
					, myRect.top + myRect.height() / 2.0f + lineHalfThick);
			
			// Each bar is a horizontal rounded rect through the center; rotating +45 and then -90
			// about the center draws it along both diagonals, forming the X.
			canvas.rotate(45.0f, getWidth() / 2.0f, getHeight() / 2.0f);
			paint.setColor(inverse ? shapeColor : crossColor);
			canvas.drawRoundRect(lineRect, lineHalfThick, lineHalfThick, paint);
			canvas.rotate(-90.0f, getWidth() / 2.0f, getHeight() / 2.0f);
			paint.setColor(inverse ? shapeColor : crossColor);
			canvas.drawRoundRect(lineRect, lineHalfThick, lineHalfThick, paint);
		}
		
	}	
		
	@Override
	protected final void pushAdView(AdItemView aview) {
		// MATCH_PARENT and FILL_PARENT share one value; the check only picks the constant name by
		// API level.
		FrameLayout.LayoutParams rootLayout = Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1
				? new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
				: new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		
		RelativeLayout rLayout = new RelativeLayout(mActivity);
		View view = aview.getView();
		
		rLayout.addView(view, rootLayout);
		
		Context context = mActivity;
		int width = DisplayUtil.getDisplayWidth(context);
		int height = DisplayUtil.getDisplayHeight(context);
		// Sizes are taken as in portrait, matching the portrait lock set below: a 1920x1080
		// landscape display becomes width 1080, height 1920, so both ratios are 1.5.
		if(height < width)
		{
			int k = height;
			height = width;
			width = k;
		}
		float r_width = width / 720f;
		float r_height = height / 1280f;
		
		CloseShape closeShapeDown = new CloseShape(Color.BLACK, r_width, r_height, true);
		StateListDrawable drawable = new StateListDrawable();
		// The pressed state must be added before WILD_CARD, because a StateListDrawable uses the
		// first state that matches and WILD_CARD matches every state.
		drawable.addState(new int[] {
				android.R.attr.state_pressed
				}, new ShapeDrawable(closeShapeDown));
		
		CloseShape closeShapeNormal = new CloseShape(Color.BLACK, r_width, r_height, false);
		drawable.addState(StateSet.WILD_CARD, new ShapeDrawable(closeShapeNormal));
		
		Button closeButton = new Button(context);
		// setBackground exists from API 16; older versions need setBackgroundDrawable.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			closeButton.setBackground(drawable);
		else
			closeButton.setBackgroundDrawable(drawable);
		
		// At ratio 1.5 the button is (int)100.5 = 100 px square, with top and right margins of
		// (int)22.5 = 22 px.
		RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams((int)(67.0f * r_width), (int)(67.0f * r_height));
		lParam.setMargins(0, (int)(15.0f * r_height), (int)(15.0f * r_width), 0);
		lParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButton.setLayoutParams(lParam);
		// onClick recognizes the close button by this id.
		closeButton.setId(100);
		closeButton.setOnClickListener(this);
		
		rLayout.addView(closeButton);
		
		// Saved before forcing portrait so that stop can put it back.
		currentOrientation = mActivity.getRequestedOrientation();
		
		mActivity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
		mDialog.addContentView(rLayout, rootLayout);
		mDialog.setOnDismissListener(this);
		
		mDialog.show();
	}

	private void fireAdClosed()
	{
		// Posts message code 5 on eventHandler; only onDismiss calls this, right before stop.
		Message msg = eventHandler.obtainMessage(5);
		eventHandler.sendMessage(msg);		
	}
	
	@Override
	public void stop()
	{
		// stop is reached both directly and from onDismiss; this flag makes every later call do
		// nothing.
		if(isStopped)
			return;
		
		isStopped = true;

		cancelRequest();
		
		if(currentAdView != null)
			ControlUtil.unbindViewReferences(currentAdView.getView());
		
		if(mDialog != null) {
			Dialog dialog = mDialog;
			// mDialog is cleared before dismiss so that the onDismiss callback sees null and
			// neither posts the closed event nor calls stop again.
			mDialog = null;
			dialog.dismiss();
		}
		
		if(getParent() != null)
			((ViewGroup)getParent()).removeView(this);
		
		if(currentOrientation != -100)
		{
			// Any Throwable is ignored, and the sentinel is reset either way.
			try {mActivity.setRequestedOrientation(currentOrientation);} catch(Throwable e) {}
			currentOrientation = -100;
		}		
	}
	
	@Override
	public void onDismiss(DialogInterface arg0) {
		// A non-null mDialog means the dismissal did not start in stop, so the close is reported
		// here.
		if(mDialog != null)
		{
			mDialog = null;
			fireAdClosed();
			stop();
		}
	}
	
	@SuppressLint("NewApi")
	private Button createCloseButton(Context context, int id) {
		int width = DisplayUtil.getDisplayWidth(context);
		int height = DisplayUtil.getDisplayHeight(context);
		if(height < width)
		{
			int k = height;
			height = width;
			width = k;
		}
		float r_width = width / 720f;
		float r_height = height / 1280f;
		
		CloseShape closeShapeDown = new CloseShape(Color.BLACK, r_width, r_height, true);
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] {
				android.R.attr.state_pressed
				}, new ShapeDrawable(closeShapeDown));
		
		CloseShape closeShapeNormal = new CloseShape(Color.BLACK, r_width, r_height, false);
		drawable.addState(StateSet.WILD_CARD, new ShapeDrawable(closeShapeNormal));
		
		Button closeButton = new Button(context);
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			closeButton.setBackground(drawable);
		else
			closeButton.setBackgroundDrawable(drawable);
		
		RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams((int)(67.0f * r_width), (int)(67.0f * r_height));
		lParam.setMargins(0, (int)(15.0f * r_height), (int)(15.0f * r_width), 0);
		lParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButton.setLayoutParams(lParam);
		
		return closeButton;
	}

	@Override
	public void onClick(View v) {
		// Once stop has cleared mDialog, clicks do nothing.
		if(v.getId() == 100 && mDialog != null)
			mDialog.dismiss();
	}

	@Override
	protected final String getAdShape() {
		return "interstitial";
	}
}
