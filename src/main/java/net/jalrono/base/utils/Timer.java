/*
 * Repeating timer that calls a listener, or a subclass override of onTimerTick, every
 * intervalMillis. Ticks come from a TimerHandler that posts message 0 back to itself. The
 * isRunning flag decides whether a delivered message fires and schedules the next one.
 */
package net.jalrono.base.utils;

import android.os.Bundle;

public class Timer {
	private final OnTimerTickListener listener;
	private final TimerHandler handler;
	private boolean isRunning;
	private int intervalMillis;

	protected Timer(int intervalMillis) {
		this(intervalMillis, null);
	}

	public Timer(int intervalMillis, OnTimerTickListener listener) {
		this.intervalMillis = intervalMillis;
		this.listener = listener;
		handler = new TimerHandler(this);
	}

	public void start() {
		// Calling start while already running does nothing, so no second chain of messages is
		// queued.
		if (!isRunning) {
			isRunning = true;
			handler.sendEmptyMessageDelayed(0, intervalMillis);
		}
	}

	public void stop() {
		isRunning = false;
		handler.removeMessages(0);
	}

	/**
	 * Drops any pending tick and waits a full interval from now, whether or not the timer was
	 * running.
	 */
	public void restart() {
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, intervalMillis);
		isRunning = true;
	}

	protected void onTimerTick() {
		if (listener != null)
			listener.onTimerTick();
	}

	public interface OnTimerTickListener {
		void onTimerTick();
	}

	private static class TimerHandler extends WeakEventHandler<Timer> {
		private TimerHandler(Timer owner) {
			super(owner);
		}

		@Override
		public void handleEvent(Timer owner, int eventCode, Bundle data) {
			// A tick already queued when stop ran is still ignored here, because the flag is
			// checked first. The next tick is scheduled only after the listener returns, so each
			// period is the interval plus the time the tick takes.
			if (owner.isRunning) {
				owner.onTimerTick();
				owner.handler.sendEmptyMessageDelayed(0, owner.intervalMillis);
			}
		}
	}
}
