package cn.priratra.gms;

import android.content.Context;

/**
 * Wraps the app's Context for the SDK.
 */
public class GMSSdkContext {
    private Context context;

    public GMSSdkContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
