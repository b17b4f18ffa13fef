/*
 * Shows a dialog whose text is fetched from the server as article 96 and rendered as HTML.
 * onCreateDialog inflates the layout and keeps its empty, progress and text views. onResume starts
 * update() when the network is available and nothing is shown yet. The Retrofit callback then
 * hides the progress view and either fills the text or shows the empty view.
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
import com.calvetra.api.Article;
import com.calvetra.api.Calvetra;
import com.calvetra.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PaymentsDialogFragment extends CalvetraDialogFragment {

  private View mEmptyView;
  private View mProgressView;
  private TextView mTextView;

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View view = getLayoutInflater().inflate(R.layout.payments, null);
    mEmptyView = view.findViewById(android.R.id.empty);
    mProgressView = view.findViewById(android.R.id.progress);
    mTextView = (TextView) view.findViewById(android.R.id.text1);
    // The second argument true has MaterialDialog wrap the custom view in a scroll view, so long
    // article text can scroll.
    return new MaterialDialog.Builder(getActivity())
        .customView(view, true)
        .build();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (Utils.isNetworkAvailable(getActivity())) {
      // Empty text means nothing has loaded yet, or the last load failed or returned nothing, so
      // each resume retries; once text is shown it is not fetched again.
      if (mTextView.length() == 0) {
        update();
      }
    } else {
      Utils.noInternetConnection(getActivity());
    }
  }

  private void update() {
    mEmptyView.setVisibility(View.INVISIBLE);
    mProgressView.setVisibility(View.VISIBLE);
    mTextView.setText(null);
    Calvetra.getService().getArticle(96, new Callback<Article>() {
      @Override
      public void success(Article article, Response response) {
        mProgressView.setVisibility(View.INVISIBLE);
        String text = article.getText();
        // Both null and empty text count as no content and show the empty view.
        if (!TextUtils.isEmpty(text)) {
          mTextView.setText(Html.fromHtml(text));
          mEmptyView.setVisibility(View.INVISIBLE);
        } else {
          mEmptyView.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void failure(RetrofitError error) {
        mProgressView.setVisibility(View.INVISIBLE);
        mEmptyView.setVisibility(View.VISIBLE);
      }
    });
  }
}
