package com.quadara.yogrt.android.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.quadara.yogrt.android.YogrtSdk;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

/**
 * Wraps the Vungle publisher SDK; a single shared instance also shares the last context passed to
 * getInstance or init.
 */
public class ADUtils {

    private static Context context;
    public static ADUtils sInstance;
    final VunglePub vunglePub = VunglePub.getInstance();
    private YogrtSdk.ADCallback mADCallback;
    public static Toast toast;
    private final EventListener vungleDefaultListener =
            new EventListener() {

                @Override
                public void onAdEnd(boolean wasSuccessfulView, boolean wasCallToActionClicked) {
                    // mADCallback is only set by playRewardedAD, so an ad that ends before any
                    // rewarded play has nothing to report to.
                    mADCallback.onADFinish();
                }

                @Override
                public void onAdStart() {
                    // Called before playing an ad.
                }

                @Override
                public void onAdUnavailable(String reason) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toast = Toast.makeText(context, "Network Problem", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });
                }

                @Override
                public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
                    // Called each time a video completes.
                }

                @Override
                public void onAdPlayableChanged(boolean isAdPlayable) {
                    // Only logs; the posted runnable does no work.
                    Log.d("DefaultListener", "This is a default eventlistener.");
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            };

    public static ADUtils getInstance(Context mcontext) {
        // Every call overwrites the shared context, even when the instance already exists.
        context=mcontext;
        // Double-checked creation under the class lock, so concurrent first calls build a single
        // instance.
        if (sInstance == null) {
            synchronized (ADUtils.class) {
                if (sInstance == null)
                    sInstance = new ADUtils();
            }
        }
        return sInstance;
    }


    public static void init(Activity mcontext, String ADAppID) {
        context=mcontext;
        ADUtils.getInstance(mcontext).adInit(ADAppID);
    }

    //Initiates an instance of Vungle and passes the parent application's id to the vunglePub object
    public void adInit(String ADAppID) {
        // The listener is registered after init, so events raised during init are not delivered to
        // it.
        vunglePub.init(context, ADAppID);
        vunglePub.setEventListeners(vungleDefaultListener);
    }

    public static void onPause(Context activity) {
        // Pause the Vungle ad
        VunglePub.getInstance().onPause();
    }

    public static void onResume(Context activity) {
        // Resume the ad
        VunglePub.getInstance().onResume();
    }

    public static void onDestroy() {
        // Removes the same listener instance that adInit registered; getInstance here reuses the
        // stored context.
        VunglePub.getInstance().removeEventListeners(ADUtils.getInstance(context).vungleDefaultListener);
    }
    private void PlayAdIncentivized() {
        // Create dialog box to allow user to decide whether or not to continue watching video after closing
        //the dialog box prior to video completion.
        // Assign desired text to be displayed inside of the dialog box.
        final AdConfig overrideConfig = new AdConfig();
        // Incentivized mode makes the SDK show the cancel dialog configured below when the user
        // closes early.
        overrideConfig.setIncentivized(true);
        overrideConfig.setIncentivizedCancelDialogTitle("Careful!");
        overrideConfig.setIncentivizedCancelDialogBodyText("If the video isn't completed you won't get your reward! Are you sure you want to close early?");
        overrideConfig.setIncentivizedCancelDialogCloseButtonText("Close");
        overrideConfig.setIncentivizedCancelDialogKeepWatchingButtonText("Keep Watching");

        // Ad setup is now complete. Begin playing the ad passing in our overrideConfig as the parameter.
        vunglePub.playAd(overrideConfig);
    }

    public void playRewardedAD(YogrtSdk.ADCallback ADCallback) {
        // The callback is stored before playback so onAdEnd can report to it; a later call
        // replaces it.
        this.mADCallback = ADCallback;
        PlayAdIncentivized();
    }
}
