/*
 * Shows a button-less dialog with a message that confirms an email. The login and email from the
 * arguments fill the confirm_email string, which is rendered as HTML into the layout's message
 * view. When the arguments are absent, or either value is null or empty, the text falls back to
 * Error.
 */
package com.calvetra.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calvetra.R;

public class EmailDialogFragment extends CalvetraDialogFragment {

    private static final String LOGIN = "login";
    private static final String EMAIL = "email";

    public static EmailDialogFragment newInstance(String login, String email) {
        EmailDialogFragment dialog = new EmailDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString(LOGIN, login);
        bundle.putString(EMAIL, email);

        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.email_dialog, null);
        Bundle bundle = getArguments();

        String body = null;
        if (bundle != null) {
            String login = bundle.getString(LOGIN);
            String email = bundle.getString(EMAIL);

            // Both values must be non-empty, so a bundle holding only one of them still shows
            // Error.
            if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(email)) {
                body = getString(R.string.confirm_email, login, email);
            }
        }

        if (TextUtils.isEmpty(body)) {
            body = "Error";
        }

        TextView textView = (TextView) view.findViewById(android.R.id.message);
        textView.setText(Html.fromHtml(body));

        return new MaterialDialog.Builder(getActivity())
                .customView(view, false)
                .build();
    }
}
