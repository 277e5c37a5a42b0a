package com.lanrevan.verify;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Button;

import com.lanrevan.common.log.Logger;
import com.lanrevan.data.LocalText;
import com.lanrevan.listener.TimerFinishListener;

/**
 * A countdown that shows the remaining seconds on a button and, when it ends, makes the button
 * clickable again.
 */
public class CodeTimer extends CountDownTimer {

	private Context context;
	private Button button;
	private TimerFinishListener listener;

	/**
	 * 
	 * @param millisInFuture
	 *            The number of millis in the future from the call to
	 *            {@link #start()} until the countdown is done and
	 *            {@link #onFinish()} is called.
	 * @param countDownInterval
	 *            The interval along the way to receive {@link #onTick(long)}
	 *            callbacks.
	 */
	public CodeTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	public CodeTimer(long millisInFuture, long countDownInterval, Context context, Button button) {
		super(millisInFuture, countDownInterval);
		this.context = context;
		this.button = button;
	}
	public CodeTimer(long millisInFuture, long countDownInterval, final Context context, final Button button, TimerFinishListener listener) {
		super(millisInFuture, countDownInterval);
		this.context = context;
		this.button = button;
		this.listener = listener;
	}

	/**
	 * The context must be an Activity, or this cast throws on every tick; without a context (the
	 * two-argument constructor) nothing is shown. The text is integer seconds, so 119500 ms shows
	 * as "119s".
	 */
	@Override
	public void onTick(final long millisUntilFinished) {
		Activity activity = (Activity)context;
		if(activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(button != null)
					button.setText(millisUntilFinished / 1000 + "s");
			}
		});
	}

	@Override
	public void onFinish() {
		Logger.log("timer finish");
		Activity activity = (Activity)context;
		if(listener != null){
			// The listener is notified before the UI update, on the timer's own callback thread.
			// It receives itself as the argument.
			listener.onTimerFinish(listener);
		}
		if(activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(button != null){
					button.setClickable(true);
					button.setText(LocalText.get((byte) 36));
				}
			}
		});
	}

}
