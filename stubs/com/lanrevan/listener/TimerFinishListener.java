/** Stand-in for the LanreVan payment SDK's TimerFinishListener: told when a CodeTimer ends, with itself. */
package com.lanrevan.listener;

public interface TimerFinishListener {

	void onTimerFinish(TimerFinishListener listener);
}
