package com.jallatix.android;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The log-in screen that the sign-up screen's Log-in button opens.
 */
public class LoginActivity extends AppCompatActivity {
}
