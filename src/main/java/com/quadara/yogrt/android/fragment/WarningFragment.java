/*
 * Declares an empty fragment with no view or behaviour of its own.
 */
package com.quadara.yogrt.android.fragment;

import android.support.v4.app.Fragment;

public final class WarningFragment extends Fragment {
}
