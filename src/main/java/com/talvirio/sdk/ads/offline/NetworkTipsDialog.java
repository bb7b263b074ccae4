/*
 * A dialog that inflates dialog_network_tips and exposes a message view and two buttons whose text
 * and click handlers callers set. NetworkTipsBuilder creates one dialog up front, so every setter
 * changes that same instance. show() displays it and then widens its window to 95% of the display
 * width. dismiss() is also on the builder, so click handlers that hold only the builder can close
 * the dialog.
 */
package com.talvirio.sdk.ads.offline;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.talvirio.sdk.R;

public class NetworkTipsDialog extends Dialog {

    private TextView messageView;
    private Button continueButton;
    private Button connectButton;

    public NetworkTipsDialog(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        // The transparent background and zero dim leave the inflated layout as the only visible
        // chrome, with nothing darkened behind it.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setDimAmount(0f);
        // The three views are cached once here so the setters need no lookup. All three ids must
        // exist in the layout, or the setters fail on a null view.
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_network_tips, null, false);
        messageView = (TextView) dialogView.findViewById(R.id.network_tips_message);
        connectButton = (Button) dialogView.findViewById(R.id.network_tips_connect);
        continueButton = (Button) dialogView.findViewById(R.id.network_tips_continue);
        setContentView(dialogView);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setContinueButton(CharSequence text, View.OnClickListener listener) {
        continueButton.setText(text);
        continueButton.setOnClickListener(listener);
    }

    public void setConnectButton(CharSequence text, View.OnClickListener listener) {
        connectButton.setText(text);
        connectButton.setOnClickListener(listener);
    }

    public static class NetworkTipsBuilder {

        /**
         * Created in the constructor and never replaced, so each builder always controls exactly
         * one dialog.
         */
        private NetworkTipsDialog dialog;

        public NetworkTipsBuilder(Context context) {
            dialog = new NetworkTipsDialog(context);
        }

        public NetworkTipsDialog.NetworkTipsBuilder setMessage(String message) {
            dialog.setMessage(message);
            return this;
        }

        public NetworkTipsBuilder setContinueButton(CharSequence text, View.OnClickListener listener) {
            dialog.setContinueButton(text, listener);
            return this;
        }

        public NetworkTipsBuilder setConnectButton(CharSequence text, View.OnClickListener listener) {
            dialog.setConnectButton(text, listener);
            return this;
        }

        public NetworkTipsBuilder setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public NetworkTipsDialog show() {
            dialog.show();

            // Width is changed after show() on the window that is now displayed. For example, a
            // 1080‑pixel‑wide display gives 1080 × 0.95 = 1026 pixels after the int cast, and the
            // height is left as it was.
            Display display = dialog.getWindow().getWindowManager().getDefaultDisplay();  //为获取屏幕宽、高
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
            params.width = (int) (display.getWidth() * 0.95);    //宽度设置为屏幕的0.95
            dialog.getWindow().setAttributes(params);
            return dialog;
        }

        public NetworkTipsBuilder dismiss() {
            dialog.dismiss();
            return this;
        }
    }
}
