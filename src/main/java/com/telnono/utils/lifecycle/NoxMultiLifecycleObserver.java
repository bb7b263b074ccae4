/*
 * Tracks foreground changes when the app runs several processes, and reports them by broadcast
 * instead of a direct callback. On start, the process first records its marker through
 * ProcessTracker, then broadcasts ON_START only when no other process holds a marker. On stop, it
 * removes its marker first and broadcasts ON_STOP under the same condition. A move between the
 * app's own processes therefore sends no broadcast.
 */
package com.telnono.utils.lifecycle;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import android.util.Log;

import com.telnono.utils.app.AppHelper;

public class NoxMultiLifecycleObserver implements LifecycleObserver {

    private Context context;

    public NoxMultiLifecycleObserver(Context context) {
        this.context = context;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        //记录进程处于前台
        ProcessTracker.markForeground(context);
        //在app内跳转返回前台时不展示广告
        boolean anyProcessShowing = ProcessTracker.hasOtherForegroundProcess(context);
        if (!anyProcessShowing) {
            Log.d("MultiLifecycleObserver", "on start home back,show ad : " + AppHelper.getCurrentProcessName(context));
            Intent backFront = new Intent();
            // The action is the main process name plus the suffix, so "com.example" gives
            // "com.example.lifecycle.change" and every process targets the same action.
            backFront.setAction(AppHelper.getMainProcessName(context) + LifecycleConstants.ACTION_SUFFIX);
            backFront.putExtra(LifecycleConstants.EXTRA_STATUS, LifecycleConstants.Status.ON_START);
            context.sendBroadcast(backFront);
        } else {
            Log.d("MultiLifecycleObserver", "on start in app jump,do nothing : " + AppHelper.getCurrentProcessName(context));
            // The main process deletes the other processes' markers here so that leftover markers
            // do not block the next start broadcast; in any other process this call returns at
            // once.
            ProcessTracker.clearOtherProcessMarks(context);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        // The marker is removed before the check, so a process that starts next no longer counts
        // this one as showing.
        ProcessTracker.clearForeground(context);
        //在app内跳转时不处理这种情况
        boolean anyProcessShowing = ProcessTracker.hasOtherForegroundProcess(context);
        if (!anyProcessShowing) {
            Log.d("MultiLifecycleObserver", "on stop back home : " + AppHelper.getCurrentProcessName(context));
            Intent backHome = new Intent();
            backHome.setAction(AppHelper.getMainProcessName(context) + LifecycleConstants.ACTION_SUFFIX);
            backHome.putExtra(LifecycleConstants.EXTRA_STATUS, LifecycleConstants.Status.ON_STOP);
            context.sendBroadcast(backHome);
        } else { //在app内跳转
            Log.d("MultiLifecycleObserver", "on stop in app jump,do nothing : " + AppHelper.getCurrentProcessName(context));
        }

    }


}
