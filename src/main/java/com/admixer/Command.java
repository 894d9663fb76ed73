package com.admixer;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of the asynchronous commands. The work runs elsewhere; its completion is handed to the
 * listener on the main thread, and never after cancel().
 */
public abstract class Command {

	public interface OnCommandCompletedListener {
		void onCommandCompleted(Command command);
	}

	private int tag;
	private OnCommandCompletedListener listener;
	/**
	 * Volatile because cancel() may run on any thread, while the posted runnable reads the flag on
	 * the main thread.
	 */
	private volatile boolean cancelled = false;

	public void setTag(int tag) {
		this.tag = tag;
	}

	public int getTag() {
		return tag;
	}

	public void setOnCommandResult(OnCommandCompletedListener listener) {
		this.listener = listener;
	}

	public abstract void execute();

	public void cancel() {
		cancelled = true;
	}

	/**
	 * Posts the completion to the main thread after delayMillis. The cancel flag is read there, so
	 * a command cancelled on the main thread before then reports nothing.
	 */
	protected final void complete(long delayMillis) {
		// A new handler on the main looper each time, so complete() may be called from any thread.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// A listener set to null before the post runs also drops the completion.
				if (!cancelled && listener != null)
					listener.onCommandCompleted(Command.this);
			}
		}, delayMillis);
	}
}
