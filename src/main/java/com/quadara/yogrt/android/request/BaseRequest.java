/*
 * Abstract base for one-shot server calls. init stores the application context and fetches the
 * shared service. run resets the result code and hands off to a subclass's doRequest, and the
 * subclass reports back through success or failure, which post to the registered Callback on the
 * main thread. The response checks give subclasses a common test for a good reply, and the last
 * reply is kept in mResponse for getResponse. init must run before any run, because doRequest
 * implementations use the static mService.
 */
package com.quadara.yogrt.android.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quadara.yogrt.android.server.ServerManager;
import com.quadara.yogrt.android.server.YogrtService;
import com.quadara.yogrt.commons.http.entity.DataResponse;
import com.quadara.yogrt.commons.http.entity.StatusResponse;

public abstract class BaseRequest {

    /**
     * Code passed to onFail; -1 means no server code is known, and run resets it to -1 before each
     * call.
     */
    protected int code = -1;
    protected Callback callback;

    /**
     * Shared main-looper handler, created lazily by the first success or failure that finds a
     * callback registered.
     */
    protected static Handler mHandler;
    private static Context mContext;

    protected static YogrtService mService;
    protected DataResponse<?> mResponse;



    protected abstract void doRequest();

    public interface Callback {
        void onSuccess();

        void onFail(int code);
    }

    public static void init(Context context) {
        // The application context is kept so the static field does not hold on to an Activity; the
        // service it yields is shared by every request.
        mContext = context.getApplicationContext();
        mService = ServerManager.getService(mContext);
    }

    public void register(Callback callback) {
        this.callback = callback;
    }

    public void unregister(Callback callback) {
        this.callback = null;
    }

    public void run() {
        code = -1;
        doRequest();
    }

    protected void success() {
        if (callback != null) {
            if (mHandler == null) {
                mHandler = new Handler(Looper.getMainLooper());
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The callback is checked again inside the posted Runnable because unregister
                    // may clear it before the main thread gets to the post.
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            });
        }
    }

    protected void failure(final int code) {
        if (callback != null) {
            if (mHandler == null) {
                mHandler = new Handler(Looper.getMainLooper());
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null)
                        callback.onFail(code);
                }
            });
        }
    }

    /**
     * True only when a reply exists and its code is 0; for example, a reply with code 3 gives
     * false.
     */
    protected boolean response(StatusResponse response) {
        if (response == null) {
            return false;
        } else if (response.getCode() == 0) {
            return true;
        }

        return false;
    }

    /**
     * Stricter than response: a reply with code 0 but null data still counts as a failure.
     */
    protected boolean dataResponse(DataResponse<?> response) {
        if (response == null) {
            return false;
        } else if (response.getCode() == 0 && response.getData() != null) {
            return true;
        }
        return false;
    }

    /**
     * Same code test as response but with no null guard, so the reply passed in must not be null.
     */
    protected boolean responseNToast(StatusResponse response) {

        if (response.getCode() == 0) {
            return true;
        }

        return false;
    }

    public DataResponse<?> getResponse(){
        return mResponse;
    }


}
