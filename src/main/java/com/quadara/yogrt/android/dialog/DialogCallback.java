package com.quadara.yogrt.android.dialog;

import com.quadara.yogrt.android.fragment.BaseDialogFragment;

/**
 * Called when a dialog's button is pressed, with the dialog itself.
 */
public interface DialogCallback {
    /**
     * The pressed dialog is passed in, so one callback can serve several dialogs.
     */
    void onClick(BaseDialogFragment dialog);
}
