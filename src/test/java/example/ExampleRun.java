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
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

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
        /**
         * Kept so that backgroundAndBack can move this same Activity through its lifecycle.
         */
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
        public void clickAd() {
            // the ad's text in the ad dialog on top
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The latest dialog may be absent or already dismissed, so only one that is still
            // showing is searched; if nothing clickable is found, no tap happens.
            View text = dialog == null || !dialog.isShowing() ? null : findText(dialog.getWindow().getDecorView());
            if (text != null) {
                System.out.println("[example] host: tapping the ad");
                text.performClick();
                idle();
            }
        }

        /**
         * Searches depth first and returns the first TextView that has a click listener. Button is
         * a TextView, so Buttons are excluded to skip the dialog's buttons.
         */
        private static View findText(View view) {
            if (view instanceof TextView && !(view instanceof Button) && view.hasOnClickListeners()) {
                return view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View found = findText(((ViewGroup) view).getChildAt(i));
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        @Override
        public void closeAd() {
            // an ad screen the SDK started as an Activity: open it, then leave it with back
            Intent started;
            // Takes every Activity start the shadow application recorded, oldest first, until none
            // are left, and builds each one for real from its component class name.
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                try {
                    Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                    System.out.println("[example] host: the SDK started " + type.getSimpleName());
                    // setup() takes the screen through create, start and resume with the started
                    // intent, so the screen reads its extras as it would on a device.
                    Activity screen = Robolectric.buildActivity(type, started).setup().get();
                    View root = screen.getWindow().getDecorView();
                    // Robolectric loads no page: tell each of the screen's WebViews that its page finished
                    finishPages(root);
                    idle();
                    // A close button found by its id name is tapped; when there is none, back
                    // leaves the screen.
                    View close = findClose(root);
                    if (close != null) {
                        close.performClick();
                    } else {
                        screen.onBackPressed();
                    }
                    idle();
                } catch (Exception | Error e) {
                    System.out.println("[example] host: could not run the started screen: " + e);
                }
            }
            // an ad screen shown as a dialog: tap its close button
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                // The first Button in the dialog is taken as its close button; when there is none,
                // the dialog is dismissed directly.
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

        /**
         * Searches depth first. A WebView with a client gets onPageFinished and its children are
         * not visited, while a WebView without a client is searched like any other group.
         */
        private static void finishPages(View view) {
            if (view instanceof WebView && shadowOf((WebView) view).getWebViewClient() != null) {
                shadowOf((WebView) view).getWebViewClient().onPageFinished((WebView) view, "about:blank");
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    finishPages(((ViewGroup) view).getChildAt(i));
                }
            }
        }

        /** A visible view whose id names a close button. */
        private static View findClose(View view) {
            // Hidden views and their whole subtrees are skipped, so only a close button the user
            // could see is found.
            if (view.getVisibility() != View.VISIBLE) {
                return null;
            }
            if (view.getId() != View.NO_ID) {
                try {
                    // Matches any id whose resource entry name contains "close", such as ad_close
                    // or close_btn; an id with no entry name throws and is passed over.
                    if (view.getResources().getResourceEntryName(view.getId()).contains("close")) {
                        return view;
                    }
                } catch (RuntimeException ignored) {
                    // an id with no name
                }
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View found = findClose(((ViewGroup) view).getChildAt(i));
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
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
            // Pause and stop, then restart, start and resume, in Android's own lifecycle order.
            // The idle in between lets work posted on stop run before the Activity comes back.
            controller.pause().stop();
            idle();
            controller.restart().start().resume();
            idle();
        }

        @Override
        public void setOnline(boolean online) {
            System.out.println("[example] host: network " + (online ? "on" : "off"));
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Online installs a connected Wi-Fi network as the active one; offline sets it to
            // null, which is what a device with no network reports.
            shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
            // as the device does on a change of network
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
        }
    }

    @Test
    public void run() throws Exception {
        // The pay and Unity examples take only this runnable, not a full host.
        Runnable idle = () -> shadowOf(Looper.getMainLooper()).idle();
        AdServerStandIn server = AdExample.startServer();
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        AdExample.run(activity, server, new RobolectricHost(controller));
        PayExample.run(activity, idle);
        // The Unity example gets its own freshly started plugin Activity but shares the same
        // server.
        UnityExample.run(Robolectric.buildActivity(com.telnono.noxmobiunityplugin.TelnonoSDKUnityPlugin.class).setup().get(), server, idle);
        server.shutdown();
    }
}
