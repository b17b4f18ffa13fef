/*
 * Collects username, password, confirmation, email and an agreement checkbox, then registers the
 * account on the server. The positive button is enabled only while the box is checked and all four
 * fields are non-empty. register() checks the network and that the passwords match, then starts
 * the Registration task. That task posts the form and parses the reply with Jsoup. On success the
 * dialog closes and an EmailDialogFragment opens with the username and email. On failure any
 * server error texts are shown in a toast and the form is unlocked again.
 */
package com.calvetra.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.calvetra.R;
import com.calvetra.api.Calvetra;
import com.calvetra.utils.API;
import com.calvetra.utils.SimpleTextWatcher;
import com.calvetra.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RegistrationDialogFragment extends CalvetraDialogFragment
    implements CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener {

  /**
   * Skips the check while username is disabled, which is the case during a request, so typing
   * cannot re-enable the button mid-request.
   */
  private TextWatcher mTextWatcher = new SimpleTextWatcher() {
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      if(mUsername.isEnabled()) {
        mRegisterButton.setEnabled(checkStatus());
      }
    }
  };

  private EditText mUsername;
  private EditText mPassword;
  private EditText mConfirmPassword;
  private EditText mEmail;
  private CheckBox mAccept;
  private View mRegisterButton;
  private View mProgressView;
  /**
   * Keeps the last agreement dialog so repeated taps open a new one only when it is no longer
   * showing.
   */
  private CalvetraDialogFragment mUserAgreement;

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View view = getLayoutInflater().inflate(R.layout.registration, null);

    final TextView textView = (TextView) view.findViewById(R.id.user_agreement);
    textView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(mUserAgreement == null || !mUserAgreement.isShowing()) {
          mUserAgreement = new UserAgreementDialogFragment();
          mUserAgreement.show(getActivity());
        }
      }
    });
    // The underline spans the whole text, from index 0 to its length.
    setUnderlineSpan(textView, getString(R.string.accept_end));

    mProgressView = view.findViewById(R.id.register_progress);

    mAccept = (CheckBox) view.findViewById(R.id.accept);
    mAccept.setOnCheckedChangeListener(this);

    mUsername = (EditText) view.findViewById(R.id.username);
    mUsername.addTextChangedListener(mTextWatcher);
    mPassword = (EditText) view.findViewById(R.id.password);
    mPassword.addTextChangedListener(mTextWatcher);
    mConfirmPassword = (EditText) view.findViewById(R.id.confirm_password);
    mConfirmPassword.addTextChangedListener(mTextWatcher);
    mEmail = (EditText) view.findViewById(R.id.email);
    mEmail.addTextChangedListener(mTextWatcher);
    mEmail.setOnEditorActionListener(this);

    MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
        .negativeText(R.string.cancel)
        .positiveText(R.string.ok)
        .autoDismiss(false)
        .customView(view, false)
        .callback(new MaterialDialog.ButtonCallback() {
          @Override
          public void onPositive(MaterialDialog dialog) {
            register();
          }

          @Override
          public void onNegative(MaterialDialog dialog) {
            dismiss();
          }
        }).build();

    // The button is fetched from the built dialog and starts disabled because the fields start
    // empty; the watcher and checkbox listener enable it later.
    mRegisterButton = dialog.getActionButton(DialogAction.POSITIVE);
    mRegisterButton.setEnabled(false);
    return dialog;
  }

  private void register() {
    Context context = getActivity();
    if(Utils.isNetworkAvailable(context)) {
      String password = mPassword.getText().toString();
      String confirmPassword = mConfirmPassword.getText().toString();

      if(password.equals(confirmPassword)) {
        String username = mUsername.getText().toString();
        String email = mEmail.getText().toString();
        // Arguments must stay in this order and count: doInBackground reads username, password,
        // email by position and returns false for any other count.
        new Registration(context).execute(username, password, email);
      } else {
        String msg = getString(R.string.error_passwords);
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
      }
    } else Utils.noInternetConnection(context);
  }

  private void setUnderlineSpan(TextView textView, CharSequence charSequence) {
    SpannableString spanString = new SpannableString(charSequence);
    spanString.setSpan(new UnderlineSpan(), 0, charSequence.length(), 0);
    textView.setText(spanString);
  }

  private void setEnabled(EditText editText) {
    setEnabled(editText, true);
  }

  /**
   * A disabled field also loses focus in both modes and gets a blocking filter, and the keyboard
   * is hidden. Enabling replaces the filter array with an empty one, which removes every filter on
   * the field.
   */
  private void setEnabled(EditText editText, boolean enabled) {
    editText.setEnabled(enabled);
    editText.setFocusable(enabled);
    editText.setFocusableInTouchMode(enabled);
    if (enabled) {
      editText.setFilters(new InputFilter[]{});
    } else {
      // Reject every edit while the field is locked
      editText.setFilters(new InputFilter[]{new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
          // Returning the slice being replaced makes each edit put back the same text, so the
          // content never changes.
          return dest.subSequence(dstart, dend);
        }
      }});
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
  }

  /**
   * Progress values are server error messages, published from the background thread and shown as a
   * toast on the main thread.
   */
  private class Registration extends AsyncTask<String, String, Boolean> {

    private Context mContext;

    public Registration(Context context) {
      mContext = context;
    }

    @Override
    protected Boolean doInBackground(String... params) {
      if(params.length != 3) return false;
      String username = params[0];
      String password = params[1];
      String email = params[2];

      String url = API.getInstance().makeLinkXml("users/register");
      if(TextUtils.isEmpty(url)) {
        return false;
      }

      HttpPost httpPost = new HttpPost(url);
      List<NameValuePair> pairs = new ArrayList<>();
      pairs.add(new BasicNameValuePair("username", username));
      pairs.add(new BasicNameValuePair("password", password));
      // register() has already required both entries to match, so the password itself is sent as
      // the confirmation.
      pairs.add(new BasicNameValuePair("confirmPassword", password));
      pairs.add(new BasicNameValuePair("email", email));
      pairs.add(new BasicNameValuePair("approved", "true"));

      try {
        httpPost.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }

      String html = null;
      try {

        HttpResponse httpResponse = Calvetra.getHttpClient().execute(httpPost);
        HttpEntity responseEntity = httpResponse.getEntity();

        html = EntityUtils.toString(responseEntity, HTTP.UTF_8);

      } catch (IOException e) {
        e.printStackTrace();
      }

      // An IOException leaves html null, so the task ends here without publishing anything: the
      // form unlocks with no toast.
      if(TextUtils.isEmpty(html)) {
        return false;
      }

      Document document = Jsoup.parse(html);

      Element elementMessage;
      try {
        elementMessage = document.select("message").first();
      } catch (NullPointerException e) {
        return false;
      }
      // A message of "ok" means success. Any other message publishes the text of each errors/error
      // element. With no such elements the array is empty, and onProgressUpdate shows "Error". A
      // missing message element also leads to the empty publishProgress() below.
      if(elementMessage != null) {
        if("ok".equals(elementMessage.text())) {
          return true;
        } else {
          Elements elements = document.select("errors error");
          if(elements != null) {
            String[] errors = new String[elements.size()];
            for(int i = 0; i < elements.size(); i++) {
              errors[i] = elements.get(i).text();
            }
            publishProgress(errors);
            return false;
          }
        }
      }
      publishProgress();
      return false;
    }

    /**
     * Runs on the main thread before the background work, locking all inputs and the button so the
     * form cannot be resubmitted or edited while the request runs.
     */
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      setEnabled(mUsername, false);
      setEnabled(mPassword, false);
      setEnabled(mConfirmPassword, false);
      setEnabled(mEmail, false);
      mAccept.setEnabled(false);
      mProgressView.setVisibility(View.VISIBLE);
      mRegisterButton.setEnabled(false);
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
      super.onPostExecute(isSuccess);
      if(isSuccess) {
        // Allows state loss because the task can finish after the activity has saved its state;
        // the field values are still readable afterwards for the email dialog.
        dismissAllowingStateLoss();
        EmailDialogFragment dialog = EmailDialogFragment.newInstance(mUsername.getText().toString(), mEmail.getText().toString());
        dialog.show(getActivity());
      } else {
        // The button is re-enabled directly because the form held valid input when it was
        // submitted.
        setEnabled(mUsername);
        setEnabled(mPassword);
        setEnabled(mConfirmPassword);
        setEnabled(mEmail);
        mProgressView.setVisibility(View.GONE);
        mAccept.setEnabled(true);
        mRegisterButton.setEnabled(true);
      }
    }

    @Override
    protected void onProgressUpdate(String... values) {
      super.onProgressUpdate(values);
      StringBuilder message = new StringBuilder();
      if(values.length == 0) {
        message.append("Error");
      } else {
        for(String s : values) {
          message.append(s).append('\n');
        }
        // Trims the last newline, so ["a", "b"] becomes "a\nb\n" and then "a\nb".
        if(message.length() > 0) message.setLength(message.length() - 1);
      }
      Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    if(isChecked) {
      mRegisterButton.setEnabled(checkFields());
    } else {
      mRegisterButton.setEnabled(false);
    }
  }

  /**
   * Only tests for non-empty text, with no format check on the email.
   */
  private boolean checkFields() {
    return mUsername.length() > 0 && mPassword.length() > 0 && mConfirmPassword.length() > 0 && mEmail.length() > 0;
  }

  private boolean checkStatus() {
    return mAccept.isChecked() && checkFields();
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Done hides the keyboard and consumes the action; other actions fall through to default
    // handling.
    if(actionId == EditorInfo.IME_ACTION_DONE) {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
      return true;
    }
    return false;
  }
}
