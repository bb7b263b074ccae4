/*
 * Checks that TelnonoCustomNativeViewFiller.fillTelnonoNative binds a NativeAd2 into a layout
 * supplied by the host and held by CustomNoxNativeView. The host builds child views with the SDK's
 * nox_native_* ids and passes the layout to the native view together with a title colour. The
 * filler then finds those views by id and fills in title, body, call to action and rating. It also
 * applies the colour, adds an "Ad" label and sends taps on the call to action to the
 * OnNativeShowListener.
 */
package com.talvirio.sdk.ads.nativead.custom;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvirio.sdk.R;
import com.talvirio.sdk.ads.adapters.telnono.TelnonoCustomNativeViewFiller;
import com.talvirio.sdk.ads.nativead.custom.ui.NoxAdRatingView;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.export.listener.OnNativeShowListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CustomNoxNativeViewTest {

    /**
     * Each view is created with its id and added to the parent, because the filler finds views by
     * id rather than by reference.
     */
    private static TextView text(Activity activity, LinearLayout parent, int id) {
        TextView view = new TextView(activity);
        view.setId(id);
        parent.addView(view);
        return view;
    }

    @Test
    public void telnonoFillerBindsTheAdIntoTheHostLayoutWithTheHostStyle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout child = new LinearLayout(activity);
        TextView title = text(activity, child, R.id.nox_native_title);
        TextView body = text(activity, child, R.id.nox_native_body);
        TextView cta = text(activity, child, R.id.nox_native_cta);
        NoxAdRatingView rating = new NoxAdRatingView(activity);
        rating.setId(R.id.nox_native_rating);
        child.addView(rating);
        CustomNoxNativeView nativeView = new CustomNoxNativeView(activity);
        // The child layout and title colour are set before filling, so the filler can see them
        // when it binds the ad.
        nativeView.setNativeChildView(child);
        nativeView.setNativeTitleColor(Color.RED);
        activity.setContentView(nativeView);

        // No call-to-action text is set on the ad, yet the button ends up reading "Install", so
        // that text comes from the fill step.
        NativeAd2 ad = new NativeAd2();
        ad.setPlacementId("nat1");
        ad.setTitle("Great game");
        ad.setDesc("Play now");
        ad.setRating("4.5");
        final List<String> events = new ArrayList<>();
        TelnonoCustomNativeViewFiller.fillTelnonoNative(nativeView, ad, new OnNativeShowListener() {
            @Override
            public void onTemplateClick() {
                events.add("click");
            }

            @Override
            public void onTemplateError(int errorCode, String errorMessage) {
                events.add("error");
            }

            @Override
            public void onTemplateImpression() {
                events.add("impression");
            }
        });

        // Filling moves the host layout under the native view, which becomes its parent.
        assertSame(nativeView, child.getParent());
        assertEquals("Great game", title.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals("Play now", body.getText().toString());
        assertEquals("Install", cta.getText().toString());
        // The rating string "4.5" ends up as the float 4.5 on NoxAdRatingView, checked within
        // 0.01.
        assertEquals(4.5f, rating.getRating(), 0.01f);
        assertEquals(View.VISIBLE, nativeView.getVisibility());
        // Only the native view's direct children are searched, for a TextView whose text is
        // exactly "Ad".
        boolean labelShown = false;
        for (int i = 0; i < nativeView.getChildCount(); i++) {
            View view = nativeView.getChildAt(i);
            labelShown |= view instanceof TextView && "Ad".contentEquals(((TextView) view).getText());
        }
        assertTrue(labelShown);

        cta.performClick();
        // Only the click is recorded, so filling the view does not report an impression through
        // this listener.
        assertEquals("[click]", events.toString());
    }
}
