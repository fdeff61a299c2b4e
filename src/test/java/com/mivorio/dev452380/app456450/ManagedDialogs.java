/*
 * Robolectric shadow for Activity that routes showDialog, dismissDialog and removeDialog to the
 * real Activity code through a reflector interface. As a result, the platform's own dialog
 * bookkeeping runs in place of ShadowActivity's, while the activity stays the shadow's real
 * object.
 */
package com.mivorio.dev452380.app456450;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Android's own managed dialogs (showDialog): prepared at each show, saved with the activity's state
 * and brought back when it is recreated, as on a device. Robolectric's ShadowActivity keeps them in a
 * map of its own instead, which does neither. The screens' tests use it with @Config(shadows = ...).
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // The @Direct reflector call runs Activity's own code and skips this shadow. Calling
        // activity.showDialog here instead would be intercepted again and recurse into this
        // method.
        return reflector(ActivityDialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(ActivityDialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ActivityDialogs.class, activity).removeDialog(id);
    }

    /**
     * The reflector is bound to Activity, so each method here must keep the exact name and
     * parameter types of the Activity method it calls.
     */
    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
