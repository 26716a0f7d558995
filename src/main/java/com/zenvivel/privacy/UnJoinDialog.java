/*
 * Shows a second dialog after the agreement is declined, built and displayed entirely inside the
 * constructor. One button dismisses it and relays onOkClick to the UnJoin listener; the other
 * relays onUnOKClick, logs an event and then ends the process with System.exit(0).
 */
package com.zenvivel.privacy;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenvivel.procommon.R;
import com.zenvivel.umlibrary.UMPostUtils;

public class UnJoinDialog {
    private AlertDialog mDialog = null;
    /**
     * Null until setOkClick is called after construction; a tap before that still dismisses and,
     * for the second button, still exits.
     */
    private UnJoin mClickListener = null;
    public UnJoinDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Privacy_Dialog_Style);
        View view = LayoutInflater.from(context).inflate(R.layout.no_join_dialog, null, false);
        TextView ok = view.findViewById(R.id.user_privacy_ok);
        TextView none = view.findViewById(R.id.user_privacy_none);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDismiss();
                if (mClickListener != null) mClickListener.onOkClick();
            }
        });
        none.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDismiss();
                if (mClickListener != null) mClickListener.onUnOKClick();
                UMPostUtils.INSTANCE.onEvent(context ,"disagree_again_click");
                // The listener call and the event logging happen before this point, and the exit
                // ends the whole process rather than just the current activity.
                System.exit(0);
            }
        });
        mDialog = builder.setView(view).create();
        mDialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        mDialog.getWindow().setAttributes(lp);
        mDialog.show();
    }


    public void setOkClick(UnJoin l) {
        mClickListener = l;
    }

    public void dialogDismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    public interface UnJoin {
        void onOkClick();
        void onUnOKClick();
    }
}
