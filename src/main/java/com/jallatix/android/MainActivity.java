/*
 * Puts a new CheckinFragment into the activity's content area, so the check-in screen fills the
 * whole window.
 */
package com.jallatix.android;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened after sign-up; shows the check-in screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; after recreation the fragment manager restores the fragment it
        // already has, and replacing it again would build a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new CheckinFragment())
                    .commit();
        }
    }
}
