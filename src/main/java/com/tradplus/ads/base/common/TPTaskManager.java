/*
 * One shared instance owns a single background thread, so tasks passed to runNormalTask run one at
 * a time, in the order given.
 */
package com.tradplus.ads.base.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks off the caller's thread, one after another, and posts others to the main thread.
 */
public class TPTaskManager {

    private static final TPTaskManager INSTANCE = new TPTaskManager();

    private final ExecutorService mNormalExecutor = Executors.newSingleThreadExecutor();

    public static TPTaskManager getInstance() {
        return INSTANCE;
    }

    public void runNormalTask(Runnable runnable) {
        mNormalExecutor.execute(runnable);
    }

    public void runOnMainThread(Runnable runnable) {
        // Binding the Handler to the main looper lets any thread post; the task runs on the main
        // thread's next loop.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
