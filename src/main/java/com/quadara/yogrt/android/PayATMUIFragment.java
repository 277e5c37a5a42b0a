/*
 * A dialog that shows a pay code and a price, or a progress bar while those values are not yet
 * known. A caller can open it empty with show(manager) and fill it later with show(payCode,
 * price), or pass the values up front with show(manager, payCode, price). The isShow flag decides
 * which of the two panels onCreateView makes visible. The code, the price and the flag are written
 * in onSaveInstanceState and read back in onCreateView, so a recreated dialog keeps the same panel
 * and text.
 */
package com.quadara.yogrt.android;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.quadara.yogrt.android.sdk.R;

public class PayATMUIFragment extends DialogFragment implements View.OnClickListener {


    private View mPayATMContainer;
    private TextView mPayCode;
    private TextView mPrice;
    private View mProgressBar;
    private String mPayATMCode;
    private String mATMPrices;




    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE); //Hide Dialog title
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background means only what the layout itself draws is visible
        // around the content.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.layout_pay_atm, container, true);
        getDialog().setCancelable(true);
        // The back key still cancels the dialog, but a touch outside it does not.
        getDialog().setCanceledOnTouchOutside(false);
        mPayATMContainer=view.findViewById(R.id.pay_atm_container);
        mPayCode=(TextView)view.findViewById(R.id.paycode);
        mPrice=(TextView)view.findViewById(R.id.price);
        mProgressBar=view.findViewById(R.id.progress_bar);
        view.findViewById(R.id.close).setOnClickListener(this);
        // A recreated dialog shows the code and price that were shown before.
        if (savedInstanceState != null) {
            mPayATMCode = savedInstanceState.getString("pay_code");
            mATMPrices = savedInstanceState.getString("price");
            isShow = savedInstanceState.getBoolean("is_show");
        }
        // Exactly one of the two views is visible: the code panel once the values are set,
        // otherwise the progress bar.
        if (isShow) {
            mPayATMContainer.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
        } else {
            mPayATMContainer.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        }
        mPayCode.setText(mPayATMCode);
        mPrice.setText(mATMPrices);
        return view;
    }

    /**
     * Keeps the code and price; before the view exists (the dialog was only just shown),
     * onCreateView shows them.
     */
    public void show(String payCode,String price){
        mPayATMCode=payCode;
        mATMPrices=price;
        isShow=true;
        if (mPayCode == null) {
            return;
        }
        // Reached only after onCreateView has bound the views, so the panel is switched here
        // directly.
        mPayATMContainer.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        mPayCode.setText(payCode);
        mPrice.setText(price);
    }

    /**
     * Opens the dialog with no values, so the progress bar shows until show(payCode, price) is
     * called.
     */
    public void show(FragmentManager manager){
        show(manager, "111");
    }

    boolean isShow=false;

    /**
     * The fields are set before the dialog is added, so the first onCreateView already shows the
     * code panel.
     */
    public void show(FragmentManager manager, String payCode, String price){
        mPayATMCode=payCode;
        mATMPrices=price;
        isShow=true;
        show(manager, "111");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreateView.
        outState.putString("pay_code", mPayATMCode);
        outState.putString("price", mATMPrices);
        outState.putBoolean("is_show", isShow);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.close){
            // Dismissing while allowing state loss avoids the exception dismiss() throws after the
            // host's state has been saved.
            dismissAllowingStateLoss();
        }
    }
}
