package com.jallatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @Test
    public void signUpScreenOpensWithBeltsAndBoundButtons() {
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
        Spinner belts = activity.findViewById(R.id.beltInput);
        assertEquals(5, belts.getCount());
        assertEquals("White", belts.getItemAtPosition(0));
        assertTrue(shadowOf((View) activity.findViewById(R.id.btnRegister)).getOnClickListener() != null);
        assertTrue(shadowOf((View) activity.findViewById(R.id.btnLogin)).getOnClickListener() != null);
    }
}
