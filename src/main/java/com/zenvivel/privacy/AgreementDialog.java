/*
 * Builds the privacy agreement dialog and relays the user's choice to an OnBtnClickListener. The
 * constructor only inflates the view and prepares the builder; show creates and displays the
 * window. Accepting dismisses and calls onOkClick; declining dismisses, logs an event and opens
 * UnJoinDialog with this object as its listener, so that dialog's answer reaches the same listener
 * through onOkClick and onUnOKClick here.
 */
package com.zenvivel.privacy;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivel.procommon.R;
import com.zenvivel.umlibrary.UMPostUtils;
import com.zenvivel.utils.UiUtils;

public class AgreementDialog implements UnJoinDialog.UnJoin {
    /**
     * Null until show creates the dialog, and set back to null by dialogDismiss.
     */
    private AlertDialog mDialog = null;
    private AlertDialog.Builder builder;
    private View view;
    private OnBtnClickListener mClickListener = null;

    public AgreementDialog(Context context) {
        init(context, null);
    }
    public AgreementDialog(Context context, String detail) {
        init(context, detail);
    }

    @Override
    public void onOkClick() {
        if (mClickListener != null) mClickListener.onOkClick();
    }

    @Override
    public void onUnOKClick() {
        if (mClickListener != null) mClickListener.onUnOKClick();
    }

    private void init(final Context context, String detail) {
        builder = new AlertDialog.Builder(context, R.style.Privacy_Dialog_Style);
        view = LayoutInflater.from(context).inflate(R.layout.privacy_dialog, null, false);
        LinearLayout body = view.findViewById(R.id.privacy_body);
        TextView ok = view.findViewById(R.id.user_privacy_ok);
        TextView none = view.findViewById(R.id.user_privacy_none);
        TextView msg = view.findViewById(R.id.msg);
        TextView content = view.findViewById(R.id.content);

        SpannableString firstStr = new SpannableString("欢迎使用本产品，本产品非常重视您的隐私和个人信息。在您使用本产品前，请认真阅读");

        SpannableString secondStr = new SpannableString("《用户协议》");
        SpannableString middleStr = new SpannableString("及");
        SpannableString lastStr = new SpannableString("《隐私政策》");

        // Indices 1 to 5, end exclusive, cover the four characters between the brackets, so the
        // brackets themselves are not clickable.
        secondStr.setSpan(new ClickText(context, true), 1, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        lastStr.setSpan(new ClickText(context, false), 1, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder message = new SpannableStringBuilder(firstStr);
        message.append(secondStr);
        message.append(middleStr);
        message.append(lastStr);

        // With detail text the body gets a fixed height of 400 dp converted to pixels and the
        // message gains a longer ending; without it the content view is hidden.
        if (detail != null) {
            body.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UiUtils.dip2px(context, 400f)));
            content.setText(detail);
            SpannableString endStr = new SpannableString("您接受并同意条款后即可开始使用本产品。另外为了更好地使用产品功能，需征求您的允许，获得以下权限:");
            message.append(endStr);
        } else {
            content.setVisibility(View.GONE);
            SpannableString endStr = new SpannableString("您接受并同意条款后即可开始使用本产品。");
            message.append(endStr);
        }

        msg.setText(message);
        // Without LinkMovementMethod the clickable spans are drawn but taps on them are ignored.
        msg.setMovementMethod(LinkMovementMethod.getInstance());
        msg.setHighlightColor(Color.WHITE);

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
                UMPostUtils.INSTANCE.onEvent(context ,"disagree_click");
                // UnJoinDialog shows itself in its constructor; the listener is attached right
                // after, before any of its buttons can be tapped.
                new UnJoinDialog(context).setOkClick(AgreementDialog.this);
            }
        });
    }

    public void show() {
        mDialog = builder.setView(view).create();
        mDialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        mDialog.getWindow().setAttributes(lp);
        mDialog.show();
    }


    public AgreementDialog setOkClick(OnBtnClickListener l) {
        mClickListener = l;
        return this;
    }

    public void dialogDismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            // Clearing the field makes a second dismiss a no-op.
            mDialog = null;
        }
    }

    public interface OnBtnClickListener {
        void onOkClick();
        void onUnOKClick();
    }
}
