package com.dorlabex.kpop;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's managed dialogs, for the tests and the start: showDialog, dismissDialog and
 * removeDialog hand on to Android's own Activity code, so that a shown dialog is prepared each
 * time, a removed one closes, and the dialogs are saved and restored with the activity's state.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

    /**
     * Each override calls Activity's own method through the reflector instead of ShadowActivity's,
     * so the framework's managed-dialog bookkeeping runs.
     */
    @Implementation
    @Override
    protected void showDialog(int id) {
        reflector(ActivityReflector.class, realActivity).showDialog(id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityReflector.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ActivityReflector.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ActivityReflector.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ActivityReflector {

        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
