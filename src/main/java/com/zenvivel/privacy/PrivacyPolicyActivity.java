/*
 * Reuses AgreementActivity's layout and onCreate, changing only the two string resources it shows.
 */
package com.zenvivel.privacy;

import com.zenvivel.procommon.R;

/**
 * Shows the privacy policy shipped with the app.
 */
public class PrivacyPolicyActivity extends AgreementActivity {

    @Override
    protected int documentTitle() {
        return R.string.privacy_policy;
    }

    @Override
    protected int documentBody() {
        return R.string.privacy_policy_body;
    }
}
