// The example's host app: one Activity that does what an app does with the ad SDK, and no more.
package example;

import android.app.Activity;
import android.os.Bundle;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.ads.configration.AdConfig;

public class ExampleActivity extends Activity {

    public static final String APP_ID = "example-app";
    public static final String APP_KEY = "example-key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdSdkFacade.getInstance().setAdConfig(new AdConfig.AdConfigBuilder()
                .setDebug(true).setTestMode(true).setMuted(true).build());
        AdSdkFacade.getInstance().init(this, APP_ID, APP_KEY);
    }
}
