/*
 * Dialog showing an update message, with cancel and confirm buttons that both go to one click
 * handler, which forwards to an optional listener.
 */
package com.norberel.hx.driver.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.norberel.hx.driver.R;

/**
 * 升级提示框，强制更新时不能通过返回键或点击外部关闭
 */
public class UpgradeDialog extends Dialog implements View.OnClickListener {

    private BtnClickListener listener;

    public interface BtnClickListener {
        void onCancel();

        void onConfirm();
    }

    public UpgradeDialog(Context context, String message, boolean mustUpdate) {
        super(context);
        setContentView(R.layout.dialog_upgrade);
        ((TextView) findViewById(R.id.tv_upgrade_message)).setText(message);
        findViewById(R.id.btn_upgrade_cancel).setOnClickListener(this);
        findViewById(R.id.btn_upgrade_confirm).setOnClickListener(this);
        // The same flag controls both the back key and touches outside the dialog.
        setCancelable(!mustUpdate);
        setCanceledOnTouchOutside(!mustUpdate);
    }

    public void setOnBtnClickListener(BtnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Clicks without a listener do nothing, and neither button dismisses the dialog itself, so
        // the listener has to.
        if (listener == null) {
            return;
        }
        if (v.getId() == R.id.btn_upgrade_confirm) {
            listener.onConfirm();
        } else {
            listener.onCancel();
        }
    }
}
