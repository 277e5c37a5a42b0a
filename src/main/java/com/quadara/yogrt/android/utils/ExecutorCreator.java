/*
 * Hands out two shared cached thread pools, one for images and one general, and also creates new
 * single-thread executors.
 */
package com.quadara.yogrt.android.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorCreator {
    static ExecutorService mExecutor;
    static ExecutorService mImageExecutor;

    public static ExecutorService getImageExecutor(){
        // A pool that was shut down is replaced, so callers may shut it down and still get a
        // working pool on the next call.
        if(mImageExecutor==null || mImageExecutor.isShutdown()){
            mImageExecutor = Executors.newCachedThreadPool();
        }
        return mImageExecutor;
    }

    public static ExecutorService getExecutor(){
        if(mExecutor==null || mExecutor.isShutdown()){
            mExecutor = Executors.newCachedThreadPool();
        }
        return mExecutor;
    }

    public static ExecutorService createSingleExecutor(){
        return Executors.newSingleThreadExecutor();
    }
}
