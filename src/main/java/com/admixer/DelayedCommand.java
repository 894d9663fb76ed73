package com.admixer;

/**
 * Completes once the given time has passed; cancel() stops it.
 */
public class DelayedCommand extends Command {
	private final int delayMillis;

	public DelayedCommand(int delayMillis) {
		this.delayMillis = delayMillis;
	}

	@Override
	public void execute() {
		// The completion is posted on the main looper after the delay; no thread is started.
		complete(delayMillis);
	}
}
