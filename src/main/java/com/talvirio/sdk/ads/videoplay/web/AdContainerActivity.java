/*
 * Full-screen activity that hosts the web-based video ad owned by VideoWebController. onCreate
 * sets up the window and orientation, attaches the controller's shared WebView and loads the video
 * page. When the controller reports end-card data ready, it also inflates a bottom banner with the
 * ad icon and title that opens the ad on tap. The back key does nothing until the controller has a
 * play result; after that, back closes the ad through the controller. Lifecycle callbacks report
 * visibility to the controller, and onDestroy tears down the WebView and resets the controller.
 */
package com.talvirio.sdk.ads.videoplay.web;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.R;
import com.talvirio.sdk.analytics.SaProxyRegistry;
import com.talvirio.sdk.util.AppUtils;
import com.talvirio.sdk.common.util.Logger;
import com.talvirio.sdk.core.listener.DeepLinkCallback;
import com.talvirio.sdk.core.model.AdInfo2;
import com.talvirio.sdk.core.model.AdMaterial;
import com.talvirio.sdk.utils.CornerTransform;
import com.bumptech.glide.request.RequestOptions;
import com.talvirio.sdk.manager.util.GlideUtils;

public class AdContainerActivity extends Activity {

    private WebView webView;
    RelativeLayout rootLayout;
    private ViewStub viewStub;
    private TextView titleText;
    private ImageView coverImage;

    private OpenCallback openCallback;

    /**
     * Creates rootLayout and viewStub, so it must run before setContentView(rootLayout) and
     * bindEndCard, which use them. It binds this activity to the controller before taking the
     * controller's WebView.
     */
    private void initLayout() {
        RelativeLayout.LayoutParams full = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // add layout
        rootLayout = new RelativeLayout(this);
        rootLayout.setLayoutParams(full);

        RelativeLayout.LayoutParams adParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        VideoWebController.getInstance().bindActivity(this);

        webView = VideoWebController.getInstance().getWebView();
        // A tap on the WebView sends the visible signal to the controller again.
        webView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoWebController.getInstance().notifyVisible();
            }
        });

        rootLayout.removeAllViews();
        rootLayout.addView(webView, adParam);
        // Loads the cached video template, whose script then asks for the config and plays.
        VideoWebController.getInstance().loadVideoPage();


        RelativeLayout.LayoutParams endCardParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The stub sits at the bottom and stays empty unless bindEndCard inflates it, so without
        // an end card the video fills the screen.
        endCardParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        viewStub = new ViewStub(this, R.layout.h);
        rootLayout.addView(viewStub, endCardParam);
    }

    /**
     * Has the controller prepare its data, then inflates the banner only when the controller
     * reports the end card ready. If ad info or material is missing, the inflated banner gets no
     * content and no click handler.
     */
    private void bindEndCard() {
        VideoWebController.getInstance().prepareData();
        if (VideoWebController.getInstance().isEndCardReady()) {
            viewStub.inflate();
            coverImage = (ImageView) findViewById(R.id.w);
            titleText = (TextView) findViewById(R.id.y);

            final AdInfo2 info = VideoWebController.getInstance().getAdInfo();

            if (info == null) {
                return;
            }
            AdMaterial material = info.getMaterial();
            if (material == null) {
                return;
            }

            // With no icon URL the cover is hidden rather than showing the placeholder.
            if (TextUtils.isEmpty(material.getIconUrl())){
                coverImage.setVisibility(View.GONE);
            }else {
                // Glide loads the icon through CornerTransform and shows the placeholder drawable
                // until the image arrives.
                GlideUtils.with(this).load(material.getIconUrl())
                        .apply(RequestOptions.bitmapTransform(
                                new CornerTransform(this)))
                        .apply(RequestOptions.placeholderOf(
                                R.drawable.b))
                        .into(coverImage);
            }

            titleText.setText(material.getTitle());

            ((View) titleText.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdSdkFacade.getInstance().trackAdImpression(info);
                    SaProxyRegistry
                            .getInstance().trackEvent(info.getPlacementId(), "banner_click");
                    AppUtils.openAsync(AdContainerActivity.this, info, new DeepLinkCallback() {
                        @Override
                        public void openFailed(final int errorCode, final String errorMsg) {
                            // Results are posted to the UI thread, so openCallback always runs
                            // there. A null openCallback drops them.
                            AdContainerActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (openCallback != null) {
                                        openCallback.openFailed(errorCode, errorMsg);
                                    }
                                }
                            });
                        }

                        @Override
                        public void openSuccess() {
                            AdContainerActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (openCallback != null) {
                                        openCallback.openSuccess();
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Callable from any thread, because the work is posted to the UI thread. It touches the banner
     * only under the same end-card-ready condition that bindEndCard used to inflate it.
     */
    public void hideBanner() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (VideoWebController.getInstance().isEndCardReady()) {
                    View parent = (View) titleText.getParent();
                    parent.setVisibility(View.GONE);
                }
            }
        });
    }

    public void setOpenCallback(OpenCallback openCallback) {
        this.openCallback = openCallback;
    }

    /**
     * requestWindowFeature must run before content is set, so this precedes setContentView.
     * Orientation 1 from the controller means portrait; any other value means landscape.
     */
    public void setupWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(VideoWebController.getInstance().getOrientation() == 1 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Never calls super, so back never finishes the activity directly. Once a play result has
     * arrived, back closes the ad through the controller.
     */
    @Override
    public void onBackPressed() {
        if (VideoWebController.getInstance().isPlayResultReceived()) {
            VideoWebController.getInstance().closeAdContainer();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the SDK is not ready, the activity finishes at once without building any views.
        if (!AdSdkFacade.getInstance().isSdkReady()) {
            finish();
            return;
        }

        setupWindow();
        initLayout();
        setContentView(rootLayout);
        bindEndCard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller tears down its WebView and state first. The local reference is then
        // destroyed and detached, and reset leaves the singleton ready for the next ad.
        VideoWebController.getInstance().destroyWebView();
        VideoWebController.getInstance().reset();
        if (webView != null) {
            webView.destroy();
            rootLayout.removeView(webView);
            webView = null;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key here, before a play result arrives, keeps it from reaching
        // onBackPressed.
        if (!VideoWebController.getInstance().isPlayResultReceived() && keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Lets the screen sleep and tells the controller the ad is hidden. onResume reverses both
        // and also resumes WebView timers.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        VideoWebController.getInstance().notifyInvisible();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        VideoWebController.getInstance().notifyVisible();
        VideoWebController.getInstance().resumeTimers();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();

        Logger.debug("AdContainerActivity", "onStop");
    }

    /**
     * Result of opening the ad from the end-card banner, always delivered on the UI thread.
     */
    public interface OpenCallback {
        void openFailed(int errorCode, String errorMsg);

        void openSuccess();
    }
}
