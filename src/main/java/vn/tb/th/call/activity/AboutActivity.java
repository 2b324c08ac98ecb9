/*
 * Shows AboutFragment over the whole content area, adding it only on first creation, since the
 * framework restores it after the activity is recreated.
 */
package vn.tb.th.call.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import vn.tb.th.call.fragment.AboutFragment;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AboutFragment()).commit();
        }
    }
}
