/*
 * One eagerly built instance, reached through invoker(), holds an untyped handler object that
 * callers only set or read; its type and contents are never used here.
 */
package com.tradplus.ads.base;

public class TradPlus {

    private static final TradPlus INSTANCE = new TradPlus();

    private Object mChinaHandler;

    public static TradPlus invoker() {
        return INSTANCE;
    }

    /**
     * Null until the app sets one; HandleClick downloads APK links only while one is set.
     */
    public Object getChinaHandler() {
        return mChinaHandler;
    }

    public void setChinaHandler(Object chinaHandler) {
        mChinaHandler = chinaHandler;
    }
}
