/*
 * Wires ChangePasswordActivity's views once the base binder has run. It copies three required
 * views into the target's password fields and attaches a click listener to update_password that
 * calls changePassword. unbind clears those fields after the base unbind.
 */
package com.jallavex.hifitravels;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class ChangePasswordActivity$$ViewBinder<T extends com.jallavex.hifitravels.ChangePasswordActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);
    View view;
    // The description string identifies the field in ButterKnife's error when no view with this id
    // exists.
    view = finder.findRequiredView(source, R.id.old_password, "field 'old_password'");
    target.old_password = finder.castView(view, R.id.old_password, "field 'old_password'");
    view = finder.findRequiredView(source, R.id.new_password, "field 'new_password'");
    target.new_password = finder.castView(view, R.id.new_password, "field 'new_password'");
    view = finder.findRequiredView(source, R.id.confirm_password, "field 'confirm_password'");
    target.confirm_password = finder.castView(view, R.id.confirm_password, "field 'confirm_password'");
    view = finder.findRequiredView(source, R.id.update_password, "method 'changePassword'");
    // A debouncing listener drops rapid repeat clicks, so one tap starts only one request.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.changePassword();
        }
      });
  }

  @Override public void unbind(T target) {
    super.unbind(target);
    target.old_password = null;
    target.new_password = null;
    target.confirm_password = null;
  }
}
