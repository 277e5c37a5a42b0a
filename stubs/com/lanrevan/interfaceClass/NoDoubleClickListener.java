/**
 * Stand-in for the LanreVan payment SDK's NoDoubleClickListener: a tap within a second of the last one let through
 * is dropped. lastClickTime 0 means none yet, so a caller that resets it lets the next tap through at once.
 */
package com.lanrevan.interfaceClass;

import android.os.SystemClock;
import android.view.View;

public abstract class NoDoubleClickListener implements View.OnClickListener {

	protected long lastClickTime;

	@Override
	public void onClick(View v) {
		long now = SystemClock.elapsedRealtime();
		if (lastClickTime == 0 || now - lastClickTime >= 1000) {
			lastClickTime = now;
			onNoDoubleClick(v);
		}
	}

	public abstract void onNoDoubleClick(View v);
}
