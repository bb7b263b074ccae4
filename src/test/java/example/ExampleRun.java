package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServerStandIn;

/** Runs the example under Robolectric: mvn -q test -Dtest=ExampleRun (see the README). */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Runnable idle = () -> shadowOf(Looper.getMainLooper()).idle();
        AdServerStandIn server = AdExample.startServer();
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        AdExample.run(activity, server, idle);
        PayExample.run(activity, idle);
        UnityExample.run(Robolectric.buildActivity(com.telnono.noxmobiunityplugin.TelnonoSDKUnityPlugin.class).setup().get(), server, idle);
        server.shutdown();
    }
}
