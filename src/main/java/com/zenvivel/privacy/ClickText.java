/*
 * A span that, when tapped, starts one of the two document activities from the context given at
 * construction.
 */
package com.zenvivel.privacy;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link in the agreement text: true opens the user agreement, false the privacy policy.
 */
public class ClickText extends ClickableSpan {
    private final Context context;
    private final boolean isAgreement;

    public ClickText(Context context, boolean isAgreement) {
        this.context = context;
        this.isAgreement = isAgreement;
    }

    @Override
    public void onClick(View widget) {
        // Both targets share AgreementActivity's layout; only their strings differ.
        context.startActivity(new Intent(context, isAgreement ? AgreementActivity.class : PrivacyPolicyActivity.class));
    }
}
