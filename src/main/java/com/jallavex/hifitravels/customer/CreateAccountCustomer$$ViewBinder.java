/*
 * Wires the sign-up activity to its layout. bind looks up each required view in source and casts
 * it into the matching field of target. It also hooks the submit, profile picture and cancel views
 * to the activity's methods through debouncing click listeners. unbind nulls only the five text
 * fields and does not touch the click listeners.
 */
package com.jallavex.hifitravels.customer;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.jallavex.hifitravels.R;

public class CreateAccountCustomer$$ViewBinder<T extends CreateAccountCustomer> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails when a view is absent, naming the field or method from the description
   * string, so every id here must exist in the bound layout.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.registrationEmail, "field 'email'");
    target.email = finder.castView(view, R.id.registrationEmail, "field 'email'");
    view = finder.findRequiredView(source, R.id.registrationName, "field 'name'");
    target.name = finder.castView(view, R.id.registrationName, "field 'name'");
    view = finder.findRequiredView(source, R.id.registrationPassword, "field 'password'");
    target.password = finder.castView(view, R.id.registrationPassword, "field 'password'");
    view = finder.findRequiredView(source, R.id.registrationConfirmPassword, "field 'confirm_password'");
    target.confirm_password = finder.castView(view, R.id.registrationConfirmPassword, "field 'confirm_password'");
    view = finder.findRequiredView(source, R.id.registrationPhnNumber, "field 'mobile_no'");
    target.mobile_no = finder.castView(view, R.id.registrationPhnNumber, "field 'mobile_no'");
    view = finder.findRequiredView(source, R.id.registerSubmitBtn, "method 'signUp'");
    // DebouncingOnClickListener ignores a click that arrives right after another one, so a fast
    // double tap on submit starts one registration, not two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.signUp();
      }
    });
    view = finder.findRequiredView(source, R.id.ivProfile, "method 'setProfilePics'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.setProfilePics();
      }
    });
    view = finder.findRequiredView(source, R.id.registerCancelButton, "method 'registerCancelButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.registerCancelButton();
      }
    });
  }

  /**
   * After this, target must not read its EditText fields until bind runs again.
   */
  @Override public void unbind(T target) {
    target.email = null;
    target.name = null;
    target.password = null;
    target.confirm_password = null;
    target.mobile_no = null;
  }
}
