package com.quadara.yogrt.android.fragment;

import android.support.v4.app.DialogFragment;

/**
 * The support DialogFragment that the SDK's dialogs extend.
 */
public class BaseDialogFragment extends DialogFragment {
}
