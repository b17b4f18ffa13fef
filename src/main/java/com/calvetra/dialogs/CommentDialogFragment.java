/*
 * Collects a name and an email for a comment whose post id and text arrive as fragment arguments,
 * then posts all of them as a form on a background task. The Send button starts disabled, and a
 * text watcher enables it only while both fields hold text; the Send key on the email field clicks
 * it. While the task runs, the fields are locked and a progress view is shown. Success closes the
 * dialog; failure unlocks the form, and an error text from the server appears as a toast. The task
 * is cancelled when the fragment is destroyed.
 */
package com.calvetra.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calvetra.R;
import com.calvetra.api.Calvetra;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentDialogFragment extends CalvetraDialogFragment implements TextView.OnEditorActionListener {

    private static final String POST_ID = "post-id";
    private static final String COMMENT_TEXT = "comment-text";

    private int mPostId;

    private String mCommentText;

    private View mSendButton;
    private View mProgressView;

    private EditText mUsername;
    private EditText mEmail;

    private SendComment mSendComment;

    /**
     * Puts the id and the comment text in an arguments bundle sized for its two entries, so they
     * come back with the fragment and are read in onCreateDialog.
     */
    public static CommentDialogFragment newInstance(int id, String comment) {
        Bundle args = new Bundle(2);
        args.putInt(POST_ID, id);
        args.putString(COMMENT_TEXT, comment);

        CommentDialogFragment fragment = new CommentDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        View view = LayoutInflater.from(context).inflate(R.layout.comment_dialog, null);

        mEmail = (EditText) view.findViewById(R.id.email);
        mEmail.addTextChangedListener(mTextWatcher);
        // Only the email field handles the Send key; the username field has no editor-action
        // listener.
        mEmail.setOnEditorActionListener(this);

        mUsername = (EditText) view.findViewById(R.id.username);
        mUsername.addTextChangedListener(mTextWatcher);
        mProgressView = view.findViewById(android.R.id.progress);

        // Without arguments, the post id stays 0 and the comment text stays null.
        Bundle args = getArguments();
        if(args != null) {
            mPostId = args.getInt(POST_ID);
            mCommentText = args.getString(COMMENT_TEXT);
        }

        // autoDismiss(false) keeps the dialog open when a button is pressed, so Cancel dismisses
        // explicitly and Send leaves the dialog open until the task succeeds.
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .autoDismiss(false)
                .customView(view, false)
                .positiveText(R.string.send)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        send();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dismiss();
                    }
                })
                .build();

        mSendButton = dialog.getActionButton(DialogAction.POSITIVE);
        mSendButton.setEnabled(false);

        return dialog;
    }

    private void send() {
        // The button is disabled first, so a second press cannot start another task before
        // onPreExecute locks the form.
        mSendButton.setEnabled(false);
        mSendComment = new SendComment();
        mSendComment.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A comment still being sent when the dialog goes reports to no screen.
        if (mSendComment != null) {
            // Passing true also interrupts the worker if it is blocked in the request; a cancelled
            // AsyncTask skips onPostExecute.
            mSendComment.cancel(true);
        }
    }

    /**
     * Locks or unlocks a field. The lock filter returns the span of existing text it would
     * replace, so every edit is a no-op: typing at position 3 has dstart = dend = 3 and returns an
     * empty sequence, and deleting characters 2 to 4 returns those same characters. Unlocking
     * replaces the filter list with an empty array, and locking also hides the soft keyboard.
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
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEND:
                if (mSendButton.isEnabled()) {
                    mSendButton.performClick();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.enter_your_name_and_email), Toast.LENGTH_SHORT).show();
                }
                return true;
        }
        return false;
    }

    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // This is skipped while a send has the fields locked, so the button keeps the state
            // the task gave it.
            if (mUsername.isEnabled() && mEmail.isEnabled()) {
                mSendButton.setEnabled(mUsername.length() > 0 && mEmail.length() > 0);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    /**
     * Progress values are error texts from the server, carried to the UI thread for a toast. The
     * Boolean result says whether the dialog may close.
     */
    private class SendComment extends AsyncTask<Void, String, Boolean> {
        private static final String SUBMIT_COMMENT = "submit_comment";
        private static final String NAME = "name";
        private static final String EMAIL = "email";
        private static final String POST_ID = "post_id";
        private static final String CONTENT = "content";
        private static final String JSON = "json";

        private static final String STATUS = "status";
        private static final String ERROR = "error";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgressView.setVisibility(View.VISIBLE);
            setEnabled(mUsername, false);
            setEnabled(mEmail, false);
        }

        @Override
        protected Boolean doInBackground(Void... values) {
            String email = mEmail.getText().toString();
            String name = mUsername.getText().toString();
            String link = "http://news.portal.example/";

            if (TextUtils.isEmpty(link)) {
                return false;
            }

            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair(NAME, name));
            params.add(new BasicNameValuePair(EMAIL, email));
            params.add(new BasicNameValuePair(POST_ID, String.valueOf(mPostId)));
            params.add(new BasicNameValuePair(CONTENT, mCommentText));
            params.add(new BasicNameValuePair(JSON, SUBMIT_COMMENT));

            // Sent as the request body, so name, email and comment stay out of the address.
            HttpPost post = new HttpPost(link);
            HttpResponse response;
            String answer = null;

            try {
                // UnsupportedEncodingException is an IOException, so failures in building the
                // body, sending or reading all land in one catch and leave answer null, which
                // fails below.
                post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                response = Calvetra.getHttpClient().execute(post);
                answer = EntityUtils.toString(response.getEntity(), "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(answer)) {
                return false;
            }

            // The reply must be a JSON object with a status field. ok or pending succeeds; error
            // publishes the error field and fails; any other status fails silently. A missing
            // status, or an error status without an error field, throws JSONException and fails
            // without a toast.
            try {
                JSONObject object = new JSONObject(answer);
                String status = object.getString(STATUS);
                if ("ok".equals(status) || "pending".equals(status)) {
                    return true;
                } else if ("error".equals(status)) {
                    String error = object.getString(ERROR);
                    publishProgress(error);
                }
            } catch (JSONException ex) {
                return false;
            }

            return false;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (values.length > 0) {
                String value = values[0];
                // Once the task is cancelled, the dialog may already be gone, so no toast is
                // shown.
                if (!TextUtils.isEmpty(value) && !isCancelled()) {
                    Toast.makeText(getActivity(), value, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // This variant still closes the dialog if the activity state has already been
                // saved.
                dismissAllowingStateLoss();
            } else {
                // The fields could not change while locked, so they still hold text, and the
                // button is re-enabled directly rather than through the text watcher.
                setEnabled(mEmail, true);
                setEnabled(mUsername, true);
                mProgressView.setVisibility(View.GONE);

                mSendButton.setEnabled(true);
            }
        }
    }
}
