package com.valtetor.sudoku.gui.tools;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Calls {@link #onTick(int, long)} once per interval on the main thread, from {@link #start()}
 * until {@link #stop()} or until onTick returns true.
 */
public abstract class Timer {

	private final long tickInterval;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean running;
	private int tickCount;
	/** Time run before the last start, in milliseconds. */
	private long accumulatedTime;
	private long startedAt;
	private long nextTickAt;

	private final Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			if (!running) return;
			tickCount++;
			if (onTick(tickCount, getTime())) {
				stop();
				return;
			}
			nextTickAt += tickInterval;
			handler.postAtTime(this, nextTickAt);
		}
	};

	public Timer(long tickInterval) {
		this.tickInterval = tickInterval;
	}

	/**
	 * @param count the number of ticks so far
	 * @param time  the time the timer has run, in milliseconds
	 * @return true to stop the timer
	 */
	protected abstract boolean onTick(int count, long time);

	public void start() {
		if (running) return;
		running = true;
		startedAt = SystemClock.uptimeMillis();
		nextTickAt = startedAt + tickInterval;
		handler.postAtTime(tickRunnable, nextTickAt);
	}

	public void stop() {
		if (!running) return;
		running = false;
		handler.removeCallbacks(tickRunnable);
		accumulatedTime += SystemClock.uptimeMillis() - startedAt;
	}

	private long getTime() {
		return running ? accumulatedTime + SystemClock.uptimeMillis() - startedAt : accumulatedTime;
	}

	public void saveState(Bundle bundle) {
		bundle.putInt("timerTickCount", tickCount);
		bundle.putLong("timerTime", getTime());
	}

	public void restoreState(Bundle bundle) {
		tickCount = bundle.getInt("timerTickCount", 0);
		accumulatedTime = bundle.getLong("timerTime", 0);
		if (running) startedAt = SystemClock.uptimeMillis();
	}
}
