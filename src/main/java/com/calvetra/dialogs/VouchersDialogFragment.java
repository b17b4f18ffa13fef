/*
 * Lists the user's own vouchers with their expiration dates and opens the purchase dialog from the
 * positive button. onCreate makes the adapter and onCreateDialog wires it to the list. onResume
 * starts a load while the list is empty, and the Retrofit callback fills mUserVoucherList and
 * refreshes the adapter.
 */
package com.calvetra.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calvetra.R;
import com.calvetra.api.Calvetra;
import com.calvetra.api.UserVoucher;
import com.calvetra.api.UserVouchers;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VouchersDialogFragment extends CalvetraDialogFragment {
    private View mEmptyView;
    private View mProgressView;

    /**
     * Shared by the adapter and the load callback; the adapter reads it directly, so it has to be
     * refreshed after each change.
     */
    private List<UserVoucher> mUserVoucherList = new ArrayList<>();
    private VouchersAdapter mVouchersAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made in onCreate so that onCreateDialog can attach it to the list.
        mVouchersAdapter = new VouchersAdapter();
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.vouchers, null);

        mEmptyView = view.findViewById(android.R.id.empty);
        mProgressView = view.findViewById(android.R.id.progress);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(mVouchersAdapter);

        return new MaterialDialog.Builder(getActivity())
                .positiveText(R.string.buy)
                .negativeText(R.string.cancel)
                .customView(view, false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Buy opens the voucher purchase dialog; this list is not changed by it.
                        VoucherDialogFragment.newInstance().show(getActivity());
                    }
                }).build();
    }

    public void onResume() {
        super.onResume();

        // Fetches only while the list is empty, so an empty or failed result is requested again on
        // each resume.
        if (mUserVoucherList.isEmpty()) {
            update();
        }
    }

    private void update() {
        // The spinner stays visible until mUserVouchersCallback hides it.
        mEmptyView.setVisibility(View.GONE);
        mProgressView.setVisibility(View.VISIBLE);

        Calvetra.getService().getUserVoucherList(mUserVouchersCallback);
    }

    private final Callback<UserVouchers> mUserVouchersCallback = new Callback<UserVouchers>() {
        @Override
        public void success(UserVouchers userVouchers, Response response) {
            mProgressView.setVisibility(View.GONE);

            // Cleared before adding so repeated loads do not duplicate rows; a count of 0 shows
            // the empty view.
            mUserVoucherList.clear();

            if (userVouchers.getCount() > 0) {
                mUserVoucherList.addAll(userVouchers.getVoucherList());
                mEmptyView.setVisibility(View.GONE);
                mVouchersAdapter.notifyDataSetChanged();
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // A failed load shows the same empty view as an empty result.
            mProgressView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    };

    private class VouchersAdapter extends BaseAdapter {
        /**
         * A date-only format in the default locale, made once per adapter and reused for every
         * row.
         */
        private DateFormat mDateFormat = DateFormat.getDateInstance();

        @Override
        public int getCount() {
            return mUserVoucherList.size();
        }

        @Override
        public UserVoucher getItem(int position) {
            return mUserVoucherList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused, so every field of a row is set again below.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_2, parent, false);
            }

            UserVoucher voucherData = getItem(position);

            TextView titleTV = (TextView) convertView.findViewById(android.R.id.text1);
            titleTV.setText(voucherData.getName());

            TextView expiredDateTV = (TextView) convertView.findViewById(android.R.id.text2);
            Date date = voucherData.getExpiredDate();
            if (date != null) {
                expiredDateTV.setText(String.format("%s: %s", getString(R.string.expiration_date),
                        mDateFormat.format(date)));
            } else {
                // A null date clears text2, so a recycled row does not keep a previous voucher's
                // date.
                expiredDateTV.setText(null);
            }

            return convertView;
        }
    }
}
