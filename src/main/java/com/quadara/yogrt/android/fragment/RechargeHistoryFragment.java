/*
 * Lists the signed-in user's payment history. onCreateView starts a GetPayHistoryRequest with the
 * user's token and registers a callback. On success the callback builds one text row per
 * transaction into a plain list; on failure it shows a toast. onDestroy unregisters the callback,
 * so a late reply does not reach a destroyed fragment.
 */
package com.quadara.yogrt.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.request.BaseRequest;
import com.quadara.yogrt.android.request.GetPayHistoryRequest;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.TimestampUtils;
import com.quadara.yogrt.android.utils.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's transactions, one row each: date, amount and pay type (the pay type codes
 * of PayUtils index R.array.recharge_history_types).
 */
public class RechargeHistoryFragment extends Fragment implements View.OnClickListener {
    private ListView mListView;
    private View mTxtEmpty;
    private View mLoadView;
    private GetPayHistoryRequest mPayHistoryReq;

    /**
     * Nothing happens once the fragment is detached, because the rows and the toast need an
     * activity.
     */
    private BaseRequest.Callback mCallback = new BaseRequest.Callback() {
        @Override
        public void onSuccess() {
            if (getActivity() == null) {
                return;
            }
            mLoadView.setVisibility(View.GONE);
            // The loading view is hidden before this check, so an empty history shows only the
            // empty text.
            List<GetPayHistoryRequest.Transaction> transactions = mPayHistoryReq.getData().transactions;
            if (transactions == null || transactions.isEmpty()) {
                mTxtEmpty.setVisibility(View.VISIBLE);
                return;
            }
            String[] types = getResources().getStringArray(R.array.recharge_history_types);
            List<String> rows = new ArrayList<>();
            for (GetPayHistoryRequest.Transaction transaction : transactions) {
                // A type outside the labels shows as its number, e.g. type 7 with five labels
                // shows "7".
                String type = transaction.type >= 0 && transaction.type < types.length
                        ? types[transaction.type] : String.valueOf(transaction.type);
                // Each row is the date, four spaces, the price formatted by Tools.getDecimalCoins,
                // four spaces and the type label.
                rows.add(TimestampUtils.getHistoryTime(transaction.time) + "    "
                        + Tools.getDecimalCoins(String.valueOf(transaction.price)) + "    " + type);
            }
            // A new adapter on each success replaces the rows rather than adding to them.
            mListView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        }

        @Override
        public void onFail(int code) {
            if (getActivity() != null) {
                // Only the loading view is hidden; the list stays empty and the empty text is not
                // shown.
                mLoadView.setVisibility(View.GONE);
                Toast.makeText(getActivity(), R.string.something_wrong, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recharge_history, container, false);
        mListView = (ListView) view.findViewById(R.id.history_listview);
        mTxtEmpty = view.findViewById(R.id.txt_history_empty);
        mLoadView = view.findViewById(R.id.history_loading);
        view.findViewById(R.id.image_back).setOnClickListener(this);
        mPayHistoryReq = new GetPayHistoryRequest();
        GetPayHistoryRequest.Request request = new GetPayHistoryRequest.Request();
        // Needs a signed-in user: getToken() is null without one.
        request.token = YogrtSdk.getToken().getToken();
        mPayHistoryReq.setRequest(request);
        // Registering before run means the callback is in place for the reply.
        mPayHistoryReq.register(mCallback);
        mPayHistoryReq.run();
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.image_back) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Null when onCreateView never ran, in which case there is no request to unregister from.
        if (mPayHistoryReq != null) {
            mPayHistoryReq.unregister(mCallback);
        }
        super.onDestroy();
    }
}
