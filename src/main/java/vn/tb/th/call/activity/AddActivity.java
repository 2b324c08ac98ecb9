package vn.tb.th.call.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import vn.tb.th.call.fragment.AddListFragment;

/**
 * Picker of contacts or call-log numbers; AddListFragment reads the extras, handles Up and
 * returns the picks.
 */
public class AddActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Skipped on recreation, where the fragment manager brings back the earlier
        // AddListFragment; a fresh one would replace it and lose its picks.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AddListFragment()).commit();
        }
    }
}
