/*
 * Shows the support text in the activity_text layout shared with PrivactyActivity; it keeps no
 * state, so nothing needs restoring.
 */
package vn.tb.th.call.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import vn.tb.th.call.R;

public class SupportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        ((TextView) findViewById(R.id.text)).setText(R.string.support_text);
    }
}
