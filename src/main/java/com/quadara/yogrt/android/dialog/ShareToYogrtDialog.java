/*
 * Shows a dialog with a text body and an optional image loaded from a file path, and reports a tap
 * on its share button to a caller-supplied callback before dismissing itself. Callers use the
 * four-argument show, which stores the path, text and callback in fields before the standard show
 * runs. onCreateView reads those fields when it builds the view. The callback is optional: with
 * none, the share button only closes the dialog.
 */
package com.quadara.yogrt.android.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadara.yogrt.android.fragment.BaseDialogFragment;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.FileUtils;

import java.io.File;

public class ShareToYogrtDialog extends BaseDialogFragment{
    private String mContent;
    private String mImagePath;


    /**
     * Set only by the four-argument show; may be null.
     */
    private DialogCallback dialogCallback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_sharetoyogrt, container);
        TextView txtView  = (TextView)v.findViewById(R.id.sharetoyogrt_content);
        txtView.setText(mContent);

        // A null or empty path skips the image view entirely, so it keeps whatever the layout
        // gives it.
        if (!TextUtils.isEmpty(mImagePath)) {
            ImageView mImageView = (ImageView) v.findViewById(R.id.sharetoyogrt_image);
            File fileImage = new File(mImagePath);
            mImageView.setImageBitmap(FileUtils.getBitmap(fileImage));
        }

        v.findViewById(R.id.sharetoyogrt_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before dismiss(), so it still receives the live dialog
                // instance.
                if (dialogCallback != null)
                    dialogCallback.onClick(ShareToYogrtDialog.this);

                dismiss();
            }
        });

        return v;
    }

    public void show(FragmentManager fragmentManager, String imagePath, String content, DialogCallback callBack){
        mImagePath = imagePath;
        mContent = content;
        this.dialogCallback = callBack;
        // Uses an empty fragment tag; the fields above must be set before this call because the
        // view is built afterwards from them.
        show(fragmentManager, "");
    }


}
