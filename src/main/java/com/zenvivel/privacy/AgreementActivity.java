/*
 * Shows one text document from string resources in a shared layout. Subclasses choose which
 * document by overriding the two resource hooks read in onCreate.
 */
package com.zenvivel.privacy;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zenvivel.procommon.R;

/**
 * Shows the user agreement shipped with the app.
 */
public class AgreementActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_document);
        ((TextView) findViewById(R.id.document_title)).setText(documentTitle());
        ((TextView) findViewById(R.id.document_body)).setText(documentBody());
    }

    /**
     * Read once in onCreate; a subclass returns its own string resources here.
     */
    protected int documentTitle() {
        return R.string.user_agreement;
    }

    protected int documentBody() {
        return R.string.user_agreement_body;
    }
}
