/*
 * Renders a native ad into a caller-supplied custom layout by moving the layout's child view into
 * the native view and filling the title, body, icon, call-to-action, media and rating slots
 * wherever both the slot and the data exist. Click handling on those slots reports back through
 * the OnNativeShowListener. The view is made visible only after every slot is filled, and the
 * impression is tracked last, skipped when AdPlacementManager already marks the id as shown.
 */
package com.talvirio.sdk.ads.adapters.telnono;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.R;
import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.ads.nativead.custom.CustomNoxNativeView;
import com.talvirio.sdk.util.AppUtils;
import com.talvirio.sdk.common.util.Logger;
import com.talvirio.sdk.core.listener.DeepLinkCallback;
import com.talvirio.sdk.core.listener.MediaShowListener;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.core.nativead.NativeClickListener;
import com.talvirio.sdk.export.listener.OnNativeShowListener;
import com.talvirio.sdk.manager.util.GlideUtils;

/**
 * Stateless helper made of static methods only.
 */
public class TelnonoCustomNativeViewFiller {

	private static final String TAG = "TelnonoCustomNativeViewFiller";

	/**
	 * Ads with an empty id, and ads the placement manager already marks as shown, are skipped so a
	 * shown ad is not reported again; without an icon slot nothing is tracked.
	 */
	private static void telnonoImpression(CustomNoxNativeView nativeView, final NativeAd2 nativeAd) {
		if(TextUtils.isEmpty(nativeAd.getAdId())) {
			return;
		}

		boolean showed = AdPlacementManager.getInstance().isNativeShowed(nativeAd.getAdId());
		if(showed) {
			return;
		}

		// Reported once the icon slot has been laid out with the ad. An impression goes through
		// trackAdClose (impression trackers, 2001); trackAdImpression is what the views call on a click.
		if(nativeView.getAdIconView() != null) {
			nativeView.getAdIconView().post(new Runnable() {
				@Override
				public void run() {
					AdSdkFacade.getInstance().trackAdClose(nativeAd);
				}
			});
		}
	}

	public static void fillTelnonoNative(CustomNoxNativeView nativeView, final NativeAd2 nativeAd, final OnNativeShowListener onNativeShowListener) {

		Context context = nativeView.getContext();

		// Without a child layout the method returns before touching the view: it stays as it was,
		// hidden or not, and no impression is tracked.
		if(nativeView.getNativeChildView() == null) {
			return;
		}

		nativeView.removeAllViews();

		// The child must leave any earlier parent before addView, which throws
		// IllegalStateException for a view that already has one; clearing that whole parent also
		// removes any siblings it held.
		ViewParent parent = nativeView.getNativeChildView().getParent();
		if(parent != null) {
			ViewGroup viewParent = (ViewGroup) parent;
			viewParent.removeAllViews();
		}
		nativeView.addView(nativeView.getNativeChildView());
		nativeView.refreshNativeView();

		TextView adLabel = new TextView(context);
		// The label is a new TextView handed to setAdLabel, not a view taken from the layout.
		adLabel.setText(context.getResources().getString(R.string.D));
		nativeView.setAdLabel(adLabel);

		// Body and title are set only when both the slot and the text exist, otherwise the slot
		// keeps what the layout held; each filled slot is cast to TextView and gets its own
		// NativeClickListener.
		if(nativeView.getAdBodyView() != null && !TextUtils.isEmpty(nativeAd.getDesc())) {
			((TextView) nativeView.getAdBodyView()).setText(nativeAd.getDesc());
			nativeView.getAdBodyView().setOnClickListener(new NativeClickListener(nativeView.getContext(), nativeAd, onNativeShowListener));
		}

		if(nativeView.getHeadView() != null && !TextUtils.isEmpty(nativeAd.getTitle())) {
			((TextView) nativeView.getHeadView()).setText(nativeAd.getTitle());
			nativeView.getHeadView().setOnClickListener(new NativeClickListener(nativeView.getContext(), nativeAd, onNativeShowListener));
		}

		if(nativeView.getAdIconView() != null && !TextUtils.isEmpty(nativeAd.getIconUrl())) {
			// A fresh ImageView replaces every child of the icon slot and fills it, with Glide
			// loading the icon URL into it.
			ImageView iconImageView = new ImageView(context);
			GlideUtils.with(context).load(nativeAd.getIconUrl()).into(iconImageView);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			nativeView.getAdIconView().removeAllViews();
			nativeView.getAdIconView().addView(iconImageView, layoutParams);
		}

		if(nativeView.getCallToAction() != null) {
			// Text already on the call-to-action is kept and only an empty one gets the default
			// string resource; the click listener is attached either way.
			if(TextUtils.isEmpty((((TextView) nativeView.getCallToAction()).getText()))) {
				((TextView) nativeView.getCallToAction()).setText(context.getResources().getString(R.string.C));
			}
			nativeView.getCallToAction().setOnClickListener(new NativeClickListener(nativeView.getContext(), nativeAd, onNativeShowListener));
		}

		if(nativeView.getAdMediaView() != null) {
			// Media success and error map straight onto the show listener's impression and error
			// callbacks.
			nativeView.getAdMediaView().bindNativeAd(nativeAd, new MediaShowListener() {
				@Override
				public void onMediaShowSuccess() {
					if(onNativeShowListener != null) {
						onNativeShowListener.onTemplateImpression();
					}
				}

				@Override
				public void onMediaShowError(int code, String errorMsg) {
					if(onNativeShowListener != null) {
						onNativeShowListener.onTemplateError(code, errorMsg);
					}
				}

				@Override
				public void onMediaClick() {
					// On a media click the click is tracked, the ad is opened asynchronously, and
					// onTemplateClick fires at once, before the open result is known.
					AdSdkFacade.getInstance().trackAdImpression(nativeAd);

					AppUtils.openAsync(context, nativeAd, new DeepLinkCallback() {
						@Override
						public void openSuccess() {
							Logger.debug(TAG, "openUrl success");
						}

						@Override
						public void openFailed(final int code, final String errorMsg) {
							// The failure is posted to the main looper so onTemplateError runs on
							// the UI thread, whichever thread reports it.
							Handler mainThread = new Handler(context.getMainLooper());
							mainThread.post(new Runnable() {
								@Override
								public void run() {
									if(onNativeShowListener != null) {
										onNativeShowListener.onTemplateError(code, errorMsg);
									}
								}
							});
							Logger.debug(TAG, "openUrl failed");
						}
					});

					if(onNativeShowListener != null) {
						onNativeShowListener.onTemplateClick();
					}
				}
			});
		}

		if(nativeView.getAdRatingView() != null && !TextUtils.isEmpty(nativeAd.getRating())) {
			// The rating string is parsed as a float, so "4.5" sets 4.5; a non-numeric string
			// makes Float.valueOf throw NumberFormatException.
			nativeView.getAdRatingView().setRating(Float.valueOf(nativeAd.getRating()));
		}

		// Visibility is set after all slots are filled, and the impression follows last, so it is
		// queued only for a fully populated, visible view.
		nativeView.setVisibility(View.VISIBLE);

		telnonoImpression(nativeView, nativeAd);
	}
}
