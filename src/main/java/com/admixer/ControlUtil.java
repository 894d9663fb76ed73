package com.admixer;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

public class ControlUtil {

	/**
	 * Lets a view that is being dropped go: clears the listeners and drawable callbacks of the view
	 * and its children, so nothing they hold keeps the view alive.
	 */
	public static void unbindViewReferences(View view) {
		if (view == null)
			return;
		view.setOnTouchListener(null);
		// AdapterView throws on setOnClickListener, so it is skipped.
		if (!(view instanceof AdapterView))
			view.setOnClickListener(null);
		unbindDrawable(view.getBackground());
		if (view instanceof ImageView)
			unbindDrawable(((ImageView) view).getDrawable());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// This recurses through every descendant, so the stack depth follows the tree depth.
			for (int i = 0; i < group.getChildCount(); i++)
				unbindViewReferences(group.getChildAt(i));
		}
	}

	private static void unbindDrawable(Drawable drawable) {
		// A drawable's callback refers to its view and would keep the view alive.
		if (drawable != null)
			drawable.setCallback(null);
	}
}
