/*
 * Wires two views in the activity's layout to its methods after the parent binder has bound the
 * inherited views. Each tap goes through Butter Knife's debouncing listener, which suppresses
 * repeated clicks in quick succession. findRequiredView throws if either view is missing from the
 * layout.
 */
package com.jallavex.hifitravels.driver;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.jallavex.hifitravels.BaseActivity$$ViewBinder;
import com.jallavex.hifitravels.R;

/**
 * Generated class from Butter Knife.  Do not modify!
 */
public class RequestedUserActivity$$ViewBinder<T extends com.jallavex.hifitravels.driver.RequestedUserActivity> extends com.jallavex.hifitravels.BaseActivity$$ViewBinder<T> {

  @Override
  public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    // The parent binds BaseActivity's views first, so those are set before these listeners are
    // attached.
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.view_customer_pickup_location, "method 'showPickUpLocation'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.showPickUpLocation();
      }
    });
    view = finder.findRequiredView(source, R.id.submit_review, "method 'submit_review'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.submit_review();
      }
    });
  }

  @Override
  public void unbind(T target) {
    super.unbind(target);

  }
}
