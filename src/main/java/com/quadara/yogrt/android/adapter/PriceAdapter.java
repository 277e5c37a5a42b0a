/*
 * Fills the pay screen's grid with SMS price cells. setData supplies the prices, setSelectItem
 * marks one, and getView draws each cell as a centred text view. Since rows are recycled, each
 * call sets the text and the background afresh.
 */
package com.quadara.yogrt.android.adapter;

import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.DrawableColorUtil;
import com.quadara.yogrt.android.utils.PayUtils;
import com.quadara.yogrt.android.widget.CustomTextView;

/**
 * The SMS prices of the pay screen's grid, each with the currency; the selected one is filled
 * yellow, the others outlined in grey.
 */
public class PriceAdapter extends BaseAdapter {
	private int[] mData;
	/**
	 * Starts at -1, which matches no position, so nothing is highlighted until setSelectItem is
	 * called; the grid repaints only after the caller notifies the adapter.
	 */
	private int mSelectItem = -1;

	public void setData(int[] data) {
		mData = data;
	}

	/**
	 * -1 selects none.
	 */
	public void setSelectItem(int position) {
		mSelectItem = position;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.length;
	}

	@Override
	public Object getItem(int position) {
		return mData[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) convertView;
		if (view == null) {
			view = new CustomTextView(parent.getContext(), null);
			view.setGravity(Gravity.CENTER);
			int padding = parent.getResources().getDimensionPixelSize(R.dimen.margin);
			view.setPadding(padding, padding / 2, padding, padding / 2);
			view.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.black));
		}
		// For example, 5000 with currency type "IDR" reads "5000 IDR"; the currency comes from
		// PayUtils on every call, not from the data.
		view.setText(mData[position] + " " + PayUtils.getCurrencyType());
		DrawableColorUtil util = DrawableColorUtil.getInstance(parent.getContext());
		// The background is set on every call, not only for new views, because a recycled view may
		// still carry a previous cell's highlight.
		view.setBackgroundDrawable(position == mSelectItem ? util.getHalfCircleDrawable(R.color.yellow)
				: util.getHalfCircleDrawable(R.color.grey_d7, R.dimen.padding_1dp, 0));
		return view;
	}
}
