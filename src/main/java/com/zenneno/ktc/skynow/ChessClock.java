/*
 * Runs a two-sided game clock that tracks the milliseconds left for the local player and the
 * opponent. Each side is counted down by its own ChessClockTimer, which writes mm:ss into a
 * TextView every 100 ms. setTextView must be called before any resume, update or invert call,
 * because displayTime writes straight into those views. Pausing saves the last ticked value, and
 * resuming builds a fresh timer from it. When local time runs out the parent is told at once, but
 * when the opponent's time runs out a repeating waiting toast is shown for 30 seconds before the
 * parent is told.
 */
package com.zenneno.ktc.skynow;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public class ChessClock {
	// CLASSES **************************************************************
	public class ToastHandler extends Handler {
		private Toast mToast = null;
		private Context mContext = null;

		public void start(Context context) {
			mContext = context;
			sendMessage(obtainMessage(0));
		}

		public void stop() {
			if (mToast != null)
				mToast.cancel();
			mContext = null;
		}

		@Override
		public void handleMessage(Message msg) {
			if (mContext == null)
				return;
			mToast = Toast.makeText(mContext, R.string.lbl_online_waiting,
						Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
			mToast.show();
			sendMessageDelayed(obtainMessage(0), 3000);
		}
	}

	/**
	 * Caches the value from the latest tick so that stop can hand back the remaining time. A view
	 * must be given through setTextView before start, because each tick writes to it.
	 */
	abstract class ChessClockTimer extends CountDownTimer {
		private long remainingTime; // milliseconds left until onFinish()

		public ChessClockTimer(long millisInFuture,
				long countDownInterval) {
			super(millisInFuture, countDownInterval);
			remainingTime = millisInFuture;
		}

		public void setTextView(TextView textView) {
			timerDisplay = textView;
			// Draws the cached time at once, so a newly bound view is correct before the first
			// real tick arrives.
			onTick(remainingTime);
		}

		/**
		 * Returns the value from the last onTick (0 once time is up), so it can be up to
		 * CountDownInterval (100 ms) behind.
		 */
		public long stop() {
			this.cancel();
			return remainingTime;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			remainingTime = millisUntilFinished;
			displayTime(timerDisplay, millisUntilFinished);
		}

		private TextView timerDisplay;
	}

	// STATIC MEMBERS *******************************************************
	public static final long DEFAULT_GAMETIME_MSEC = 15 * 60 * 1000; // = 15 minutes
	private final static long OpponentTimeExpiredDelay = 30 * 1000; // ms
	private final static long CountDownInterval = 100; // ms

	// PRIVATE MEMBERS ******************************************************
	private MainActivity mParent = null;
	/**
	 * mDefaultTime is kept separately so that resetOpponentTime can restore the starting amount.
	 */
	private long mDefaultTime=0, mMyTime=0, mOpponentTime=0;
	private ChessClockTimer mMyTimer=null, mOpponentTimer=null;
	private TextView mMyDisplay=null, mOpponentDisplay=null;
	/**
	 * These one-shot warning flags are only ever set to true after construction, so each warning
	 * fires at most once per ChessClock instance.
	 */
	private boolean mIsLessThan60=false, mIsLessThan30=false;
	private int mCountDown=10;
	private Handler mHandler=new Handler();
	private Runnable mDelayTimeout;
	private ToastHandler mToast=new ToastHandler();

	// PUBLIC METHODS *******************************************************
	public ChessClock(long initialTime) {
		mDefaultTime = mMyTime = mOpponentTime = initialTime;
		mIsLessThan30 = mIsLessThan60 = false;
		mCountDown = 10;
	}

	public void setTextView(Activity activity,
				int myTimerID,
				int opponentTimerID) {
		// The cast throws ClassCastException unless the activity is a MainActivity.
		mParent = (MainActivity)activity;
		mMyDisplay = activity.findViewById(myTimerID);
		mOpponentDisplay = activity.findViewById(opponentTimerID);
		displayTime(mMyDisplay, mMyTime);
		displayTime(mOpponentDisplay, mOpponentTime);
	}

	/**
	 * A running side is redrawn through its timer so that later ticks go to the new view, while an
	 * idle side is drawn from its stored time.
	 */
	public void invertTextView() {
		TextView temp=mMyDisplay;
		mMyDisplay = mOpponentDisplay;
		mOpponentDisplay = temp;
		if (mMyTimer != null)
			mMyTimer.setTextView(mMyDisplay);
		else displayTime(mMyDisplay, mMyTime);
		if (mOpponentTimer != null)
			mOpponentTimer.setTextView(mOpponentDisplay);
		else
			displayTime(mOpponentDisplay, mOpponentTime);
	}

	public void resumeMyTimer() {
		if (mMyTimer != null)
			mMyTimer.cancel();
		// The old timer is cancelled first so that two timers never tick on the same side.
		mMyTimer = new ChessClockTimer(mMyTime, ChessClock.CountDownInterval) {
			@Override
			public void onFinish() {
				onMyTimesUp();
			}

			@Override
			public void onTick(long millis) {
				super.onTick(millis);
				countDownEffect(millis);
			}
		};
		mMyTimer.setTextView(mMyDisplay);
		mMyTimer.start();
	}

	public void resumeOpponentTimer() {
		if (mOpponentTimer != null)
			mOpponentTimer.cancel();
		mOpponentTimer = new ChessClockTimer(mOpponentTime, ChessClock.CountDownInterval) {
			@Override
			public void onFinish() {
				onOpponentTimesUp();
			}
		};
		mOpponentTimer.setTextView(mOpponentDisplay);
		mOpponentTimer.start();
	}

	public void pauseMyTimer() {
		if (mMyTimer != null)
			mMyTime = mMyTimer.stop();
		mMyTimer = null;
	}

	public void pauseOpponentTimer() {
		if (mOpponentTimer != null) {
			// If the opponent's timer is paused during the 30 s delay, the pending
			// onTimeExpired(true) call and the waiting toast are both dropped.
			mHandler.removeCallbacks(mDelayTimeout);
			mToast.stop();
			mOpponentTime = mOpponentTimer.stop();
		}
		mOpponentTimer = null;
	}

	public long getMyTime(){
			return mMyTime;
	}

	public long getOpponentTime(){
			return mOpponentTime;
	}

	public long getDefaultTime(){
			return mDefaultTime;
	}

	public void updateMyTime(long milliseconds) {
		mMyTime = milliseconds;
		displayTime(mMyDisplay, mMyTime);
	}

	public void updateOpponentTime(long milliseconds) {
		mOpponentTime = milliseconds;
		displayTime(mOpponentDisplay, mOpponentTime);
	}

	public void resetOpponentTime() {
		mOpponentTime = mDefaultTime;
		displayTime(mOpponentDisplay, mOpponentTime);
		// Needs mParent, so setTextView must have run before this.
		Toast toast = Toast.makeText(mParent, R.string.msg_online_wrn_dlg_disabledclock, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
	}

	// PRIVATE METHODS ******************************************************
	private void onMyTimesUp() {
		// The last onTick may have left a value above zero, in the timer too, which a later
		// pause reads.
		mMyTime = mMyTimer.remainingTime = 0;
		if (mParent != null)
			mParent.onTimeExpired(false);
	}

	private void onOpponentTimesUp() {
		mOpponentTime = mOpponentTimer.remainingTime = 0;
		if (mParent == null)
			return;
		mToast.start(mParent);
		mDelayTimeout = new Runnable() {
			@Override
			public void run() {
				mToast.stop();
				mParent.onTimeExpired(true);
				mHandler.removeCallbacks(mDelayTimeout);
			}
		};
		// The parent is told about the opponent's expiry only after OpponentTimeExpiredDelay,
		// which is 30 000 ms.
		mHandler.postDelayed(mDelayTimeout, OpponentTimeExpiredDelay);
	}

	/**
	 * Does nothing until a tick falls below one minute. For example, a tick at 59 900 ms gives 59
	 * s and 0 minutes, so the 60-second warning fires. At 30 s a second warning fires. In the last
	 * ten seconds, 9 900 ms gives 9 < 10, so a sound plays and mCountDown becomes 9. At 8 900 ms,
	 * 8 < 9, so it fires again. This gives one sound per second, ending at 0 < 1.
	 */
	private void countDownEffect(long millisUntilFinished) {
		long seconds = millisUntilFinished/1000;
		long minutes = seconds / 60;
		seconds = seconds % 60;
		if (mIsLessThan60) {
			if (!mIsLessThan30 && seconds == 30) {
				mIsLessThan30 = true;
				mParent.playTimerSoundEffect(false);
				Toast toast = Toast.makeText(mParent,R.string.msg_online_wrn_lessthan30, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			if (seconds < mCountDown) {
				// play timer tick sound every second in the last 10 seconds
				mParent.playTimerSoundEffect(false);
				mCountDown--;
			}
		} else if (minutes == 0) {
			mIsLessThan60 = true;
			mParent.playTimerSoundEffect(false);
			Toast toast = Toast.makeText(mParent,R.string.msg_online_wrn_lessthan60, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	public static void displayTime(TextView textView, long milliSeconds) {
		textView.setText(timeToString(milliSeconds));
	}

	/**
	 * Rounds down: 125 400 ms is 125 s, which gives "02:05", and 59 999 ms shows "00:59". Minutes
	 * are not capped, so 6 000 000 ms shows "100:00".
	 */
	public static String timeToString(long milliSeconds) {
		long seconds = milliSeconds/1000;
		long minutes = seconds / 60;
		seconds = seconds % 60;
		return String.format("%1$02d:%2$02d", minutes, seconds);
	}
}
