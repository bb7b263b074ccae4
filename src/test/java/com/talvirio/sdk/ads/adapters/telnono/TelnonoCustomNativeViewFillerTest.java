/*
 * Builds a host layout whose children carry the SDK's nox_native ids, binds an own-network
 * NativeAd2 into it through TelnonoCustomNativeViewFiller, and checks what was filled. The
 * placement and the ad are registered in AdPlacementManager before the fill, the same state a load
 * leaves behind, and the main looper is idled afterwards so work the filler posted has run before
 * the views are read.
 */
package com.talvirio.sdk.ads.adapters.telnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvirio.sdk.R;
import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.ads.nativead.custom.CustomNoxNativeView;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.entity.PlacementEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 5: an own-network native ad is bound into the host's custom view, the icon included.
 */
@RunWith(RobolectricTestRunner.class)
public class TelnonoCustomNativeViewFillerTest {

    @Test
    public void bindsTitleBodyIconAndFallbackCallToAction() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The filler finds the title, body, call-to-action and icon views inside this child by
        // their ids.
        LinearLayout child = new LinearLayout(activity);
        TextView title = text(activity, R.id.nox_native_title, child);
        TextView body = text(activity, R.id.nox_native_body, child);
        TextView cta = text(activity, R.id.nox_native_cta, child);
        // The icon slot is a FrameLayout, so the filler must add its own ImageView into it; the
        // test expects exactly one child there.
        FrameLayout icon = new FrameLayout(activity);
        icon.setId(R.id.nox_native_icon);
        child.addView(icon);
        CustomNoxNativeView nativeView = new CustomNoxNativeView(activity);
        // The host layout is handed to the custom view, which the filler then works on.
        nativeView.setNativeChildView(child);
        // Attached to the activity so the native view belongs to a window when it is filled.
        activity.setContentView(nativeView);

        NativeAd2 ad = new NativeAd2();
        ad.setAdId("n1");
        ad.setPlacementId("p2");
        ad.setTitle("Title");
        ad.setDesc("Body");
        // The test checks only that an ImageView is placed in the icon slot, not that the image
        // was downloaded.
        ad.setIconUrl("http://127.0.0.1:9/icon.png");
        // as after a load: the placement is known and the ad is kept under its id, which the
        // impression report (trackAdClose, once the SDK is initialised) looks up
        PlacementEntity placement = new PlacementEntity();
        placement.setPlacementId("p2");
        placement.setAdType(2);
        AdPlacementManager.getInstance().addPlacement("p2", placement);
        AdPlacementManager.getInstance().addNativeSource("n1", ad);
        // Takes the custom view and the ad; the third argument is null here.
        TelnonoCustomNativeViewFiller.fillTelnonoNative(nativeView, ad, null);
        ShadowLooper.idleMainLooper();

        assertEquals("Title", title.getText().toString());
        assertEquals("Body", body.getText().toString());
        // No call-to-action text is set on the ad, so "Install" is the text the filler falls back
        // to.
        assertEquals("Install", cta.getText().toString());
        assertEquals(1, icon.getChildCount());
        assertTrue(icon.getChildAt(0) instanceof ImageView);
        // The filled view ends up visible.
        assertEquals(View.VISIBLE, nativeView.getVisibility());
    }

    /**
     * Creates a TextView with the given id and appends it to parent so the filler can find it by
     * that id.
     */
    private static TextView text(Activity activity, int id, LinearLayout parent) {
        TextView view = new TextView(activity);
        view.setId(id);
        parent.addView(view);
        return view;
    }
}
