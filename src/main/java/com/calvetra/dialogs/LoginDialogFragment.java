/*
 * Shows a sign-in form and logs in on a background task, handing the resulting user to the host
 * activity. A text watcher enables the Sign button only while both username and password hold
 * text, and the Done key on the password field clicks it. LoginTask posts the username with an MD5
 * hash of the password and requires an ok message. It stores the username, plus the hash when
 * auto-login is checked, reads balance and id, then queries paid vouchers to decide on ads. Links
 * open password recovery through a browser chooser or a registration dialog.
 */
package com.calvetra.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calvetra.CalvetraActivity;
import com.calvetra.R;
import com.calvetra.api.Calvetra;
import com.calvetra.api.User;
import com.calvetra.utils.API;
import com.calvetra.utils.SimpleTextWatcher;
import com.calvetra.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LoginDialogFragment extends CalvetraDialogFragment implements View.OnClickListener, TextView.OnEditorActionListener, CompoundButton.OnCheckedChangeListener {

    /**
     * This default-preferences key holds the auto-login checkbox state; it is written on every
     * change and read when the dialog is built.
     */
    private static final String LOGIN_AUTO_KEY = "login_auto";

    private View mLoginButton;
    private View mProgressView;
    private EditText mUsername;
    private EditText mPassword;
    private CheckBox mLoginAuto;

    /**
     * Kept so that a tap on the registration link does not stack a second registration dialog
     * while one is showing.
     */
    private CalvetraDialogFragment mRegistrationDialog;

    public static LoginDialogFragment newInstance() {
        return new LoginDialogFragment();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();

        View view = getLayoutInflater().inflate(R.layout.login_dialog, null);

        mProgressView = view.findViewById(android.R.id.progress);

        mUsername = (EditText) view.findViewById(R.id.login);
        mUsername.addTextChangedListener(mTextWatcher);

        mPassword = (EditText) view.findViewById(R.id.password);
        mPassword.addTextChangedListener(mTextWatcher);
        mPassword.setOnEditorActionListener(this);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        mLoginAuto = (CheckBox) view.findViewById(R.id.login_auto);
        mLoginAuto.setOnCheckedChangeListener(this);
        // The listener is attached first, so restoring a saved true fires it and writes the same
        // value back.
        mLoginAuto.setChecked(sp.getBoolean(LOGIN_AUTO_KEY, false));

        TextView textRecover = (TextView) view.findViewById(R.id.recover_account);
        setUnderlineSpan(textRecover, getString(R.string.forgot_your_password));
        textRecover.setOnClickListener(this);

        TextView textLogUp = (TextView) view.findViewById(R.id.log_up);
        setUnderlineSpan(textLogUp, getString(R.string.registration));
        textLogUp.setOnClickListener(this);

        // With autoDismiss off, Sign only starts the task, and the dialog closes on success or
        // through Cancel.
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .negativeText(R.string.cancel)
                .positiveText(R.string.sign)
                .customView(view, false)
                .autoDismiss(false)
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        login();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dismiss();
                    }
                })
                .build();

        mLoginButton = dialog.getActionButton(DialogAction.POSITIVE);
        mLoginButton.setEnabled(false);

        return dialog;
    }

    /**
     * Connectivity is checked before starting; offline, Utils.noInternetConnection runs and
     * nothing is sent. The task receives the username, then the password, in the order
     * doInBackground reads them.
     */
    private void login() {
        Context context = getActivity();
        if(Utils.isNetworkAvailable(context)) {
            String username = mUsername.getText().toString();
            String password = mPassword.getText().toString();
            new LoginTask().execute(username, password);
        } else {
            Utils.noInternetConnection(context);
        }
    }

    private void setUnderlineSpan(TextView textView, CharSequence text) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new UnderlineSpan(), 0, text.length(), 0);

        textView.setText(spannable);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The recovery page comes from the endpoint's last URL. replace removes every "api."
            // in the string, so a host starting with "api." loses that prefix, and /users/remind
            // is appended. With no last URL, nothing opens.
            case R.id.recover_account:
                dismissAllowingStateLoss();

                String link = Calvetra.getEndpoint().getLastUrl();
                if (!TextUtils.isEmpty(link)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(link.replace("api.", "") + "/users/remind"));

                    String msg = getString(R.string.choose);
                    getActivity().startActivity(Intent.createChooser(intent, msg));
                }
                break;
            case R.id.log_up:
                dismissAllowingStateLoss();

                // Registration Dialog
                if (mRegistrationDialog != null && mRegistrationDialog.isShowing()) {
                    return;
                }

                mRegistrationDialog = new RegistrationDialogFragment();
                mRegistrationDialog.show(getActivity());
                break;
        }
    }

    private void setEnabled(EditText editText) {
        setEnabled(editText, true);
    }

    /**
     * This uses the same lock as the comment dialog. The filter returns exactly the replaced span
     * of the existing text, so inserts and deletes leave it unchanged. Unlocking clears the filter
     * list; locking also hides the keyboard.
     */
    private void setEnabled(EditText editText, boolean enabled) {
        editText.setEnabled(enabled);
        editText.setFocusable(enabled);
        editText.setFocusableInTouchMode(enabled);
        if (enabled) {
            editText.setFilters(new InputFilter[0]);
        } else {
            InputFilter lockFilter = new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    return dest.subSequence(dstart, dend);
                }
            };
            editText.setFilters(new InputFilter[]{lockFilter});

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                if (mLoginButton.isEnabled()) {
                    mLoginButton.performClick();
                    return true;
                }
                break;
        }

        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // The value is saved at once with apply(), so the choice persists even if no login is
        // attempted.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp.edit().putBoolean(LOGIN_AUTO_KEY, checked).apply();
    }

    private TextWatcher mTextWatcher = new SimpleTextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Enable positive button
            if (mUsername.isEnabled() && mPassword.isEnabled()) {
                // The outer check skips this while LoginTask has the fields locked, so the button
                // it disabled stays disabled.
                mLoginButton.setEnabled(mUsername.length() > 0 && mPassword.length() > 0);
            }
        }
    };

    /**
     * Returns a User on success and null on every failure; onPostExecute treats all nulls alike.
     */
    private class LoginTask extends AsyncTask<String, Void, User> {

        private static final String USERNAME = "username";
        private static final String PASSWORD = "password";
        private static final String MESSAGE = "message";

        private static final String STORAGE = "storage";
        private static final String PASSWORD_HASH = "password_hash";

        private static final String BALANCE = "balance";
        private static final String USER_ID = "id";

        private static final String VOUCHERS = "userVouchers uservouchers userVoucher";

        private static final String MESSAGE_OK = "ok";

        @Override
        protected void onPreExecute() {
            setEnabled(mUsername, false);
            setEnabled(mPassword, false);
            // The checkbox is locked too, so the isChecked read on the worker thread matches the
            // choice made when login started.
            mLoginAuto.setEnabled(false);
            mLoginButton.setEnabled(false);

            mProgressView.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected User doInBackground(String... values) {
            String username = values[0];
            String password = values[1];
            String md5hash = Utils.md5(password);

            if (TextUtils.isEmpty(md5hash)) {
                return null;
            }

            Context context = getActivity();
            // getActivity returns null once the fragment is detached, leaving no context for
            // storing the result.
            if(context == null) {
                return null;
            }

            String link = API.getInstance().makeLinkXml("users/login");
            if (TextUtils.isEmpty(link)) {
                return null;
            }

            HttpPost post = new HttpPost(link);

            List<NameValuePair> pairs = new ArrayList<>();
            pairs.add(new BasicNameValuePair(USERNAME, username));
            pairs.add(new BasicNameValuePair(PASSWORD, md5hash));

            try {
                post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            HttpResponse response;
            String answer = null;

            try {
                response = Calvetra.getHttpClient().execute(post);
                answer = EntityUtils.toString(response.getEntity(), "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(answer)) {
                return null;
            }

            // Jsoup's HTML parser reads the reply, and the first message element must have the
            // text ok.
            Document document = Jsoup.parse(answer);
            Element messageElement = document.select(MESSAGE).first();

            if (messageElement == null) {
                return null;
            }

            String content = messageElement.text();
            if (MESSAGE_OK.equals(content)) {
                // Save username and password hash
                SharedPreferences.Editor editor = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE).edit();
                editor.putString(USERNAME, username);

                // The hash is stored only when auto-login is checked; when it is unchecked,
                // nothing is written under that key.
                if (mLoginAuto.isChecked()) {
                    editor.putString(PASSWORD_HASH, md5hash);
                }

                editor.apply();
            } else {
                return null;
            }

            String balance = parseText(document, BALANCE);
            String userId = parseText(document, USER_ID);

            User user = new User();
            user.setName(username);
            user.setBalance(balance);

            // An id of "" from a missing element throws NumberFormatException. The exception is
            // caught, and the user is returned without setId being called.
            try {
                user.setId(Integer.valueOf(userId));
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }

            // Ads are shown unless the voucher lookup finds at least one match.
            user.setShowAds(!hasVouchers());

            return user;
        }

        /**
         * Returns the text of the first match, or "" when none matches, because first() gives null
         * and the NullPointerException is caught.
         */
        private String parseText(Element document, String name) {
            String value = "";

            try {
                Element element = document.select(name).first();
                value = element.text();
            } catch (NullPointerException ex) {}

            return value;
        }

        /**
         * This runs on the worker thread after a successful login. Any failure, such as no link, a
         * request error or an empty reply, returns false, which means ads are shown.
         */
        private boolean hasVouchers() {
            String link = API.getInstance().makeLinkXml("vouchers/paid");

            if (TextUtils.isEmpty(link)) {
                return false;
            }

            HttpGet post = new HttpGet(link);
            HttpResponse response;
            String answer = null;

            try {
                response = Calvetra.getHttpClient().execute(post);
                answer = EntityUtils.toString(response.getEntity(), "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(answer)) {
                return false;
            }

            Document document = Jsoup.parse(answer);
            // The spaces make this a descendant chain: it matches userVoucher elements nested
            // inside the two outer tags, in that order.
            Elements elements = document.select(VOUCHERS);

            return elements != null && elements.size() > 0;
        }

        @Override
        protected void onPostExecute(User user) {
            // The cast requires the host to be a CalvetraActivity.
            CalvetraActivity activity = (CalvetraActivity) getActivity();

            // If the dialog was dismissed or the fragment detached while the request ran, the
            // result is dropped.
            if(!isShowing() || activity ==  null) {
                return;
            }

            if (user != null) {
                activity.loginSuccessful(user, true);
                dismissAllowingStateLoss();
            } else {
                mProgressView.setVisibility(View.GONE);
                setEnabled(mUsername);
                setEnabled(mPassword);
                mLoginAuto.setEnabled(true);

                // Every failure, from a network error to a bad reply, shows this same message.
                String message = getString(R.string.incorrect);
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();

                // The lock blocked edits, so both fields still hold text, and the button can be
                // re-enabled directly.
                mLoginButton.setEnabled(true);
            }
        }
    }
}
