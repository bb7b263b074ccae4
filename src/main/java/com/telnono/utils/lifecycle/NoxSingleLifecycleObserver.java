/*
 * Single-process form of the foreground tracking: it keeps the same ProcessTracker markers but
 * calls an AdCallback directly instead of broadcasting. On start it marks the process and calls
 * showAd only when no other process is marked. On stop it clears the marker and calls
 * onBackgrounded under the same condition.
 */
package com.telnono.utils.lifecycle;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import android.util.Log;

public class NoxSingleLifecycleObserver implements LifecycleObserver {

    private Context context;

    /**
     * May be null; both handlers check it and skip the call.
     */
    private AdCallback adCallback;

    public NoxSingleLifecycleObserver(Context context, AdCallback adCallback) {
        this.context = context;
        this.adCallback = adCallback;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        //记录进程处于前台
        ProcessTracker.markForeground(context);
        //在app内跳转返回前台时不展示广告
        boolean anyProcessShowing = ProcessTracker.hasOtherForegroundProcess(context);
        if (!anyProcessShowing) {
            Log.d("SingleLifecycleObserver", "on start home back,show ad");
            if (null != adCallback) {
                adCallback.showAd();
            }
        } else {
            Log.d("SingleLifecycleObserver", "on start in app jump,do nothing");
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        ProcessTracker.clearForeground(context);
        //在app内跳转时不处理这种情况
        boolean anyProcessShowing = ProcessTracker.hasOtherForegroundProcess(context);
        if (!anyProcessShowing) {
            if (null != adCallback) {
                adCallback.onBackgrounded();
            }
        } else { //在app内跳转
            Log.d("SingleLifecycleObserver", "on stop in app jump,do nothing");
        }

    }


}
