package com.midanor.ce;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Overrides a() with an empty body, so this fragment adds nothing there.
     */
    @Override
    public final void a() {
    }
}
