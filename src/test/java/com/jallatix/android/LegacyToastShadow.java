package com.jallatix.android;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Corrects the host, not the app: Robolectric's toasts have no view, while a phone gives an app
 * that targets API 29 or lower the legacy text view, which the app colours.
 */
@Implements(Toast.class)
public class LegacyToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        if (context.getApplicationInfo().targetSdkVersion < 30) {
            toast.setView(ToastPresenter.getTextToastView(context, text));
        }
        return toast;
    }
}
