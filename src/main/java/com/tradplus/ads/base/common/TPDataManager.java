/*
 * One eagerly built instance holds a debug-mode flag, which is false until setDebugMode changes
 * it.
 */
package com.tradplus.ads.base.common;

public class TPDataManager {

    private static final TPDataManager INSTANCE = new TPDataManager();

    private boolean mDebugMode;

    public static TPDataManager getInstance() {
        return INSTANCE;
    }

    public boolean isDebugMode() {
        return mDebugMode;
    }

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }
}
