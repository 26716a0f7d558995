/*
 * Builds the dialog once in the constructor from its layout, wires each control, and show()
 * displays it. Every button first dismisses the dialog and then calls its listener method. The
 * checkbox reports each change as it happens, without dismissing the dialog.
 */
package com.zenvivel.privacy;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zenvivel.procommon.R;

/**
 * The rate-us dialog. Thumb up opens the app's page in the app market; every button is reported to
 * the listener.
 */
public class AppMarketDialog {
    private final AlertDialog mDialog;

    public AppMarketDialog(final Context context, final OnDialogClickListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.app_market_dialog, null, false);
        // Built with the library's dialog style rather than the context's default theme.
        mDialog = new AlertDialog.Builder(context, R.style.Privacy_Dialog_Style).setView(view).create();
        // A touch outside leaves the dialog open.
        mDialog.setCanceledOnTouchOutside(false);
        view.findViewById(R.id.market_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                listener.onCloseClick();
            }
        });
        view.findViewById(R.id.market_thumb_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                // Uses the market scheme with this app's package name; NEW_TASK allows a context
                // that is not an activity.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                listener.onThumbUpClick();
            }
        });
        view.findViewById(R.id.market_complain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                listener.onComplainClick();
            }
        });
        ((CheckBox) view.findViewById(R.id.market_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Called on every toggle while the dialog is open, not only when it closes.
                listener.onCheckedClick(isChecked);
            }
        });
    }

    public void show() {
        mDialog.show();
    }

    public interface OnDialogClickListener {
        void onCloseClick();
        void onThumbUpClick();
        void onComplainClick();
        void onCheckedClick(boolean checked);
    }
}
