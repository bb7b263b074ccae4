package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import adserver.AdServerStandIn;

/** Runs the example under Robolectric: mvn -q test -Dtest=ExampleRun (see the README). */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /** The device's part: the main looper, the user's close tap, the app's lifecycle, the network. */
    private static class RobolectricHost implements AdExample.Host {
        private final ActivityController<ExampleActivity> controller;
        private final Application app = RuntimeEnvironment.getApplication();

        RobolectricHost(ActivityController<ExampleActivity> controller) {
            this.controller = controller;
        }

        @Override
        public void idle() {
            shadowOf(Looper.getMainLooper()).idle();
        }

        @Override
        public void closeAd() {
            // an ad screen the SDK started as an Activity: open it, then leave it with back
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                try {
                    Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                    System.out.println("[example] host: the SDK started " + type.getSimpleName());
                    Activity screen = Robolectric.buildActivity(type, started).setup().get();
                    idle();
                    screen.onBackPressed();
                    idle();
                } catch (Exception | Error e) {
                    System.out.println("[example] host: could not run the started screen: " + e);
                }
            }
            // an ad screen shown as a dialog: tap its close button
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                Button close = findButton(dialog.getWindow().getDecorView());
                System.out.println("[example] host: closing the ad dialog");
                if (close != null) {
                    close.performClick();
                } else {
                    dialog.dismiss();
                }
                idle();
            }
        }

        private static Button findButton(View view) {
            if (view instanceof Button) {
                return (Button) view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    Button found = findButton(((ViewGroup) view).getChildAt(i));
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        @Override
        public void backgroundAndBack() {
            System.out.println("[example] host: Activity to the background and back");
            controller.pause().stop();
            idle();
            controller.restart().start().resume();
            idle();
        }

        @Override
        public void setOnline(boolean online) {
            System.out.println("[example] host: network " + (online ? "on" : "off"));
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        }
    }

    @Test
    public void run() throws Exception {
        Runnable idle = () -> shadowOf(Looper.getMainLooper()).idle();
        AdServerStandIn server = AdExample.startServer();
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        AdExample.run(activity, server, new RobolectricHost(controller));
        PayExample.run(activity, idle);
        UnityExample.run(Robolectric.buildActivity(com.telnono.noxmobiunityplugin.TelnonoSDKUnityPlugin.class).setup().get(), server, idle);
        server.shutdown();
    }
}
