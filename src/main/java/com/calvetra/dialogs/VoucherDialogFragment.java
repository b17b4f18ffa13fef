/*
 * Shows the vouchers that can be bought as a single-choice list and buys the checked one over
 * HTTP. onCreate makes the adapter, and onCreateDialog inflates the views and wires the list and
 * buttons. onResume starts a load while mVoucherList is empty, and the Retrofit callback fills
 * that list, which the adapter reads. The Buy button starts disabled, is enabled by a row click,
 * is disabled while a purchase runs and is enabled again if it fails. BuyVoucher fetches XML in
 * the background, shows server errors as toasts through progress updates, and on success dismisses
 * the dialog and asks the activity to check the login again.
 */
package com.calvetra.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calvetra.CalvetraActivity;
import com.calvetra.R;
import com.calvetra.api.Calvetra;
import com.calvetra.api.Voucher;
import com.calvetra.api.Vouchers;
import com.calvetra.utils.API;
import com.calvetra.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VoucherDialogFragment extends CalvetraDialogFragment implements AdapterView.OnItemClickListener {

    private View mEmptyView;
    private View mProgressView;
    private View mHorizontalProgressView;
    private ListView mListView;
    private View mBuyButton;

    /**
     * Shared by the adapter, the load callback and buy(); a ListView position is used directly as
     * an index into this list.
     */
    private List<Voucher> mVoucherList = new ArrayList<>();

    private VoucherAdapter mVoucherAdapter;

    public static VoucherDialogFragment newInstance() {
        return new VoucherDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is made here, before onCreateDialog attaches it to the list; it reads
        // mVoucherList rather than holding its own copy.
        mVoucherAdapter = new VoucherAdapter();
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.voucher, null);

        mEmptyView = view.findViewById(android.R.id.empty);
        mProgressView = view.findViewById(android.R.id.progress);
        mHorizontalProgressView = view.findViewById(R.id.horizontal_progress);
        mListView = (ListView) view.findViewById(android.R.id.list);
        // Single choice mode lets buy() read the chosen row through getCheckedItemPosition.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setAdapter(mVoucherAdapter);
        mListView.setOnItemClickListener(this);

        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .positiveText(R.string.buy)
                .negativeText(R.string.cancel)
                .customView(view, false)
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        buy();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dismiss();
                    }
                }).build();
        // Kept disabled until onItemClick, so Buy cannot run before a row is checked.
        mBuyButton = dialog.getActionButton(DialogAction.POSITIVE);
        mBuyButton.setEnabled(false);
        return dialog;
    }

    private void buy() {
        if (Utils.isNetworkAvailable(getActivity())) {
            // Disabled before the task starts so repeated taps cannot start a second purchase;
            // onPostExecute enables it again on failure.
            mBuyButton.setEnabled(false);
            int position = mListView.getCheckedItemPosition();
            // -1 means no row is checked; then no task starts and the button stays disabled until
            // the next row click.
            if (position != -1) {
                Voucher voucher = mVoucherList.get(position);
                new BuyVoucher().execute(voucher.getId());
            }
        } else {
            Utils.noInternetConnection(getActivity());
        }
    }

    public void onResume() {
        super.onResume();

        // Loads only while the list is empty, so resuming after a successful load does not fetch
        // again; an empty server result is fetched again on each resume.
        if (mVoucherList.isEmpty()) {
            update();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mBuyButton.setEnabled(true);
    }

    private void update() {
        // The spinner stays visible until mVouchersCallback hides it on success or failure.
        mEmptyView.setVisibility(View.GONE);
        mProgressView.setVisibility(View.VISIBLE);

        Calvetra.getService().getVoucherList(mVouchersCallback);
    }

    private void buy(@NonNull Voucher voucher) {
        mHorizontalProgressView.setVisibility(View.VISIBLE);
        Calvetra.getService().buyVoucher(voucher.getId(), null);
    }

    /**
     * Takes the voucher id, publishes error message strings and returns whether the server
     * reported success.
     */
    private class BuyVoucher extends AsyncTask<Integer, String ,Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mHorizontalProgressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread; the toast is skipped once the dialog or activity is gone.
            // Errors "A" and "B" become "A, B", and a call with no values shows "Error".
            Context context = getActivity();
            Dialog dialog = getDialog();

            if (dialog != null && context != null) {
                String message;
                if (values.length > 0) {
                    message = TextUtils.join(", ", values);
                } else {
                    message = "Error";
                }
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            mHorizontalProgressView.setVisibility(View.GONE);
            if (aBoolean) {
                // State loss is allowed because the task can finish after the activity has saved
                // its state.
                dismissAllowingStateLoss();
                ((CalvetraActivity) getActivity()).checkLogin(true);
            } else {
                // Enabled again so the user can retry with the same checked row.
                mBuyButton.setEnabled(true);
            }
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            StringBuilder sb = new StringBuilder();
            // For id 42 the path is "transfers/vouchers/42"; Locale.US keeps the digits ASCII
            // whatever the device locale is.
            String path = String.format(Locale.US, "transfers/vouchers/%d", integers[0]);
            String link = API.getInstance().makeLinkXml(path);
            boolean result;

            // An empty link fails the purchase without sending any request.
            if (TextUtils.isEmpty(link)) {
                result = false;
            } else {
                sb.append(link);
                sb.append("?pay");

                HttpGet httpGet = new HttpGet(sb.toString());

                String xml = null;

                try {
                    // An IOException leaves xml null, which is treated as a failure just below.
                    xml = EntityUtils.toString(Calvetra.getHttpClient().execute(httpGet).getEntity(), "UTF-8");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (TextUtils.isEmpty(xml)) {
                    result = false;

                } else {
                    Log.d("API", xml);
                    Document document = Jsoup.parse(xml);
                    // parseBoolean gives true only for "true" in any case; a missing result
                    // element yields "" and so false.
                    result = Boolean.parseBoolean(parseText(document,"result"));

                    if (!result) {
                        // Each error element inside errors becomes one toast message; if there are
                        // none, the empty publishProgress shows the "Error" fallback.
                        Elements errors = document.select("errors error");
                        if (errors != null && errors.size() > 0 ) {
                            String[] array = new String[errors.size()];
                            for (int i = 0; i < array.length; i++) {
                                array[i] = errors.get(i).text();
                            }
                            publishProgress(array);
                        } else {
                            publishProgress();
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Returns the trimmed text of the first match, or "" when nothing matches.
         */
        private String parseText(Element document, String selector) {
            Element element = document.select(selector).first();
            return element != null ? element.text().trim() : "";
        }
    }

    private final Callback<Vouchers> mVouchersCallback = new Callback<Vouchers>() {
        @Override
        public void success(Vouchers vouchers, Response response) {
            mProgressView.setVisibility(View.GONE);

            mVoucherList.clear();

            // The list is cleared before it is filled, so repeated loads do not duplicate rows; a
            // count of 0 shows the empty view instead.
            if (vouchers.getCount() > 0) {
                mVoucherList.addAll(vouchers.getVoucherList());
                mEmptyView.setVisibility(View.INVISIBLE);
                mVoucherAdapter.notifyDataSetChanged();
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // Hides the spinner and shows the empty view, so a failed load looks like an empty
            // list and onResume tries again.
            if (error != null) {
                error.printStackTrace();
            }
            mProgressView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Row ids are the positions, matching how buy() indexes mVoucherList.
     */
    private class VoucherAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (mVoucherList != null) ? mVoucherList.size() : 0;
        }

        @Override
        public Voucher getItem(int position) {
            return mVoucherList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_single_choice, parent, false);
            }

            Voucher voucherData = getItem(position);

            // The first line holds the title, lifetime and days label, and the second holds the
            // price label and amount; the single-choice layout shows only text1.
            String name = String.format("%s (%s %s)\n%s: %s",
                    voucherData.getTitle(), voucherData.getLifetime(), getString(R.string.days),
                    getString(R.string.price), voucherData.getAmount());

            ((TextView) convertView.findViewById(android.R.id.text1)).setText(name);

            return convertView;
        }
    }
}
