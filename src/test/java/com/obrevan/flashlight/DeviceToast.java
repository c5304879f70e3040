package com.obrevan.flashlight;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

/**
 * Gives toasts the text view a device gives an app that targets below 30, which AppHelper's toast
 * helpers cast; Robolectric's own toasts have no view.
 */
@Implements(Toast.class)
public class DeviceToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        DeviceToast shadow = Shadow.extract(toast);
        shadow.setView(ToastPresenter.getTextToastView(context, text));
        shadow.setText(text);
        shadow.setDuration(duration);
        return toast;
    }
}
