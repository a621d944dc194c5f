/*
 * Binds the ride request screen's cancel and confirm buttons to the activity's onCancel and
 * confirmRide methods, after the base binder has done its own binding. ButterKnife's debouncing
 * listener drops rapid repeated taps, so a double tap on confirm makes one call.
 */
package com.jallavex.hifitravels.customer;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.jallavex.hifitravels.BaseActivity$$ViewBinder;
import com.jallavex.hifitravels.R;

public class RideRequestActivity$$ViewBinder<T extends RideRequestActivity> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // findRequiredView throws if the layout has no view with this id; the text names the method in
    // that error.
    view = finder.findRequiredView(source, R.id.cancel, "method 'onCancel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCancel();
      }
    });
    view = finder.findRequiredView(source, R.id.confirm_ride, "method 'confirmRide'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.confirmRide();
      }
    });
  }

  /**
   * Only the base class releases anything, because this binder keeps no view fields of its own.
   */
  @Override public void unbind(T target) {
    super.unbind(target);

  }
}
