package com.quadara.yogrt.android.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.PayUtils;
import com.quadara.yogrt.android.widget.CustomTextView;

/**
 * The card values of the pay screen's list, each with the gold it gives: the value at an index
 * pairs with PayUtils.UNIPIN_GOLD_LIST at the same index.
 */
public class MogoPayAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Must be no longer than PayUtils.UNIPIN_GOLD_LIST: getView reads both arrays at the same
	 * index.
	 */
	private int[] mData;

	public MogoPayAdapter(Context context) {
		mContext = context;
	}

	public void setData(int[] data) {
		mData = data;
	}

	@Override
	public int getCount() {
		// Before setData the list is empty.
		return mData == null ? 0 : mData.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the value boxed as an Integer.
		return mData[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) convertView;
		// Padding and colour are set only on a new view. A recycled one keeps them and gets new
		// text only.
		if (view == null) {
			view = new CustomTextView(mContext, null);
			int padding = mContext.getResources().getDimensionPixelSize(R.dimen.margin);
			view.setPadding(padding, padding / 2, padding, padding / 2);
			view.setTextColor(ContextCompat.getColor(mContext, R.color.black));
		}
		// When no currency name is set, the gold is called "gold", as on the SMS prices.
		String goldName = YogrtSdk.getCurrencyName();
		// The arguments follow R.string.price_to_gold's placeholders in order: card value,
		// currency type, gold, gold name.
		view.setText(mContext.getString(R.string.price_to_gold, mData[position], PayUtils.getCurrencyType(),
				PayUtils.UNIPIN_GOLD_LIST[position], goldName == null ? "gold" : goldName));
		return view;
	}
}
