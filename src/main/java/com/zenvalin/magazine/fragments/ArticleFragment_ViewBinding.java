/*
 * Binds ArticleFragment's annotated view fields and strings from a root view, and wires the unlock
 * button's click to the fragment's unlock method; unbind clears the views and the listener.
 */
package com.zenvalin.magazine.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenvalin.magazine.R;

public class ArticleFragment_ViewBinding implements Unbinder {
  private ArticleFragment target;

  /**
   * Holds the unlock button so that unbind can detach its listener.
   */
  private View view2131230872;

  public ArticleFragment_ViewBinding(final ArticleFragment target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing or the view has the wrong type, naming the
    // field in the message.
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", WebView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'mProgressBar'", ProgressBar.class);
    target.mLayoutUnlock = Utils.findRequiredViewAsType(source, R.id.layout_unlock, "field 'mLayoutUnlock'", RelativeLayout.class);
    target.mTextUnlock = Utils.findRequiredViewAsType(source, R.id.text_unlock, "field 'mTextUnlock'", TextView.class);
    view = Utils.findRequiredView(source, R.id.button_unlock, "method 'unlock'");
    view2131230872 = view;
    // The debouncing listener drops rapid repeat clicks before calling unlock.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.unlock(clickedView);
      }
    });

    Context context = source.getContext();
    Resources res = context.getResources();
    target.sRelatedArticles = res.getString(R.string.ARTICLE_RELATED_ARTICLES);
    target.sSubscribe = res.getString(R.string.SUBSCRIBE_BUTTON_TEXT);
    target.sLogin = res.getString(R.string.SIGNIN_TITLE);
  }

  @Override
  public void unbind() {
    ArticleFragment target = this.target;
    // Clearing target first makes a second unbind throw instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWebView = null;
    target.mProgressBar = null;
    target.mLayoutUnlock = null;
    target.mTextUnlock = null;

    // The string fields are not reset; only views and the click listener are released.
    view2131230872.setOnClickListener(null);
    view2131230872 = null;
  }
}
