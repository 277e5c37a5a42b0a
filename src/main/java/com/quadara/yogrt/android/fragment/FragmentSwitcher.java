package com.quadara.yogrt.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.quadara.yogrt.android.sdk.R;

/**
 * Puts the SDK's fragments into R.id.fragment_container. Each fragment is tagged with its class
 * name, so getFragment finds it again.
 */
public class FragmentSwitcher {

    public static void replaceFragment(FragmentActivity activity, Class<? extends Fragment> clazz, Bundle bundle) {
        // instantiate needs a public no-argument constructor; the bundle becomes the fragment's
        // arguments.
        Fragment fragment = Fragment.instantiate(activity, clazz.getName(), bundle);
        // Not added to the back stack, so back does not bring the replaced fragment back.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, clazz.getName())
                .commit();
    }

    /**
     * Hides from and adds the new fragment over it on the back stack, so back shows from again.
     */
    public static void addFragment(FragmentActivity activity, Class<? extends Fragment> clazz, Fragment from, Bundle bundle) {
        Fragment fragment = Fragment.instantiate(activity, clazz.getName(), bundle);
        // commit is asynchronous, so getFragment called right after may still return null.
        activity.getSupportFragmentManager().beginTransaction()
                .hide(from)
                .add(R.id.fragment_container, fragment, clazz.getName())
                .addToBackStack(clazz.getName())
                .commit();
    }

    public static <T extends Fragment> T getFragment(FragmentActivity activity, Class<T> clazz) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(clazz.getName());
        // A fragment found by its tag but not currently added gives null.
        if (fragment != null && fragment.isAdded()) {
            return clazz.cast(fragment);
        }
        return null;
    }
}
