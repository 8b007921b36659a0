/*
 * Shows DTPFragment as the window's whole content.
 */
package vn.tb.th.doubletappro.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import vn.tb.th.doubletappro.fragment.DTPFragment;

/**
 * Hosts DTPFragment, which casts its host to this class.
 */
public class DTPActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, since the restored fragment is already in place; adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new DTPFragment()).commit();
        }
    }
}
