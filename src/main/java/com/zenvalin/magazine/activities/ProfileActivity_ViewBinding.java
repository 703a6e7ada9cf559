/*
 * Connects ProfileActivity's annotated fields and handler methods to views in its layout, and
 * detaches them again. The constructor looks up each view, assigns it to the activity's field,
 * attaches click or checked-change listeners that call the activity's handlers, and loads the two
 * string resources. Each view that receives a listener is also kept in a field of its own so that
 * unbind can remove that listener. unbind may run only once after construction; a second call
 * throws.
 */
package com.zenvalin.magazine.activities;

import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenvalin.magazine.R;

public class ProfileActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * The activity being bound. unbind sets it to null, which is how a second unbind is detected.
   */
  private ProfileActivity target;

  /**
   * The view fields below are kept only so that unbind can clear the listeners attached to them.
   */
  private View view7f08008f;

  private View view7f080238;

  private View view7f080091;

  private View view7f080082;

  private View view7f080083;

  private View view7f080084;

  private View view7f080085;

  private View view7f08007f;

  private View view7f080080;

  private View view7f080092;

  private View view7f080081;

  @UiThread
  public ProfileActivity_ViewBinding(ProfileActivity target) {
    // Uses the window's decor view as the root, so lookups search the whole activity layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ProfileActivity_ViewBinding(final ProfileActivity target, View source) {
    // The superclass binding runs before this class's own lookups.
    super(target, source);

    this.target = target;

    View view;
    // Optional lookup that returns null when the layout lacks layout_container, which is why
    // setupAction checks for null. The required lookups below throw when their view is missing and
    // name the field in the message.
    target.mLayoutContainer = Utils.findOptionalViewAsType(source, R.id.layout_container, "field 'mLayoutContainer'", RelativeLayout.class);
    target.mLabelName = Utils.findRequiredViewAsType(source, R.id.label_name, "field 'mLabelName'", TextView.class);
    target.mLabelEmail = Utils.findRequiredViewAsType(source, R.id.label_email, "field 'mLabelEmail'", TextView.class);
    target.mLayoutConfirm = Utils.findRequiredViewAsType(source, R.id.layout_confirm, "field 'mLayoutConfirm'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.button_resend, "field 'mButtonResend' and method 'resendButtonPressed'");
    target.mButtonResend = Utils.castView(view, R.id.button_resend, "field 'mButtonResend'", Button.class);
    view7f08008f = view;
    // DebouncingOnClickListener drops a click that arrives right after another, so a quick double
    // tap sends one request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.resendButtonPressed(p0);
      }
    });
    target.mFirstName = Utils.findRequiredViewAsType(source, R.id.input_firstname, "field 'mFirstName'", EditText.class);
    target.mLastName = Utils.findRequiredViewAsType(source, R.id.input_lastname, "field 'mLastName'", EditText.class);
    target.mEmail = Utils.findRequiredViewAsType(source, R.id.input_email, "field 'mEmail'", EditText.class);
    target.mPassword = Utils.findRequiredViewAsType(source, R.id.input_password, "field 'mPassword'", EditText.class);
    target.mLabelNewsletter = Utils.findRequiredViewAsType(source, R.id.label_newsletter, "field 'mLabelNewsletter'", TextView.class);
    view = Utils.findRequiredView(source, R.id.switch_newsletter, "field 'mSwitchNewsletter' and method 'newsletterSwitchChanged'");
    target.mSwitchNewsletter = Utils.castView(view, R.id.switch_newsletter, "field 'mSwitchNewsletter'", SwitchCompat.class);
    view7f080238 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.newsletterSwitchChanged(Utils.castParam(p0, "onCheckedChanged", 0, "newsletterSwitchChanged", 0, SwitchCompat.class), p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_save, "field 'bSave' and method 'saveButtonPressed'");
    target.bSave = Utils.castView(view, R.id.button_save, "field 'bSave'", Button.class);
    view7f080091 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.saveButtonPressed(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_edit_email, "field 'bEditEmail' and method 'enableButton'");
    target.bEditEmail = Utils.castView(view, R.id.button_edit_email, "field 'bEditEmail'", Button.class);
    view7f080082 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // All four edit buttons use this same handler; castParam turns the clicked View into the
        // Button parameter that enableButton declares.
        target.enableButton(Utils.castParam(p0, "doClick", 0, "enableButton", 0, Button.class));
      }
    });
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.button_edit_firsname, "method 'enableButton'");
    view7f080083 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.enableButton(Utils.castParam(p0, "doClick", 0, "enableButton", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.button_edit_lastname, "method 'enableButton'");
    view7f080084 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.enableButton(Utils.castParam(p0, "doClick", 0, "enableButton", 0, Button.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.button_edit_password, "method 'enableButton'");
    view7f080085 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.enableButton(Utils.castParam(p0, "doClick", 0, "enableButton", 0, Button.class));
      }
    });
    // Uses findViewById instead of a required lookup: when button_close is missing, nothing is
    // attached and view7f08007f stays null.
    view = source.findViewById(R.id.button_close);
    if (view != null) {
      view7f08007f = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.closeButtonPressed(p0);
        }
      });
    }
    view = Utils.findRequiredView(source, R.id.button_confirm, "method 'confirmButtonPressed'");
    view7f080080 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.confirmButtonPressed(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_signout, "method 'signoutButtonPressed'");
    view7f080092 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.signoutButtonPressed(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_delete, "method 'deleteButtonPressed'");
    view7f080081 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.deleteButtonPressed(p0);
      }
    });

    // The strings come from the source view's context resources and fill the @BindString fields.
    Resources res = source.getContext().getResources();
    target.sResendInfo = res.getString(R.string.CONFIRMATION_RESEND_INFO);
    target.sConfirmInfo = res.getString(R.string.CONFIRMATION_CONFIRM_INFO);
  }

  @Override
  public void unbind() {
    ProfileActivity target = this.target;
    // Guards against a second call; because target is cleared next, any later call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls the view fields so the activity no longer holds the views.
    target.mLayoutContainer = null;
    target.mLabelName = null;
    target.mLabelEmail = null;
    target.mLayoutConfirm = null;
    target.mButtonResend = null;
    target.mFirstName = null;
    target.mLastName = null;
    target.mEmail = null;
    target.mPassword = null;
    target.mLabelNewsletter = null;
    target.mSwitchNewsletter = null;
    target.bSave = null;
    target.bEditEmail = null;
    target.mProgressBar = null;

    // Each stored view loses its listener. The close button is checked for null because it may
    // never have been found.
    view7f08008f.setOnClickListener(null);
    view7f08008f = null;
    ((CompoundButton) view7f080238).setOnCheckedChangeListener(null);
    view7f080238 = null;
    view7f080091.setOnClickListener(null);
    view7f080091 = null;
    view7f080082.setOnClickListener(null);
    view7f080082 = null;
    view7f080083.setOnClickListener(null);
    view7f080083 = null;
    view7f080084.setOnClickListener(null);
    view7f080084 = null;
    view7f080085.setOnClickListener(null);
    view7f080085 = null;
    if (view7f08007f != null) {
      view7f08007f.setOnClickListener(null);
      view7f08007f = null;
    }
    view7f080080.setOnClickListener(null);
    view7f080080 = null;
    view7f080092.setOnClickListener(null);
    view7f080092 = null;
    view7f080081.setOnClickListener(null);
    view7f080081 = null;

    // super.unbind runs last, after this class's own references are cleared.
    super.unbind();
  }
}
