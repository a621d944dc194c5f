/*
 * Wires the two click handlers of UserRequestDetailsActivity after the base binder has run. The
 * submit_review and cancel_action views each get a debouncing listener that calls the matching
 * activity method. Both views are required, so a layout missing either makes bind fail. Unbind has
 * nothing of its own to clear because no fields are bound here.
 */
package com.jallavex.hifitravels.customer;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.jallavex.hifitravels.BaseActivity$$ViewBinder;
import com.jallavex.hifitravels.R;

public class UserRequestDetailsActivity$$ViewBinder<T extends com.jallavex.hifitravels.customer.UserRequestDetailsActivity> extends BaseActivity$$ViewBinder<T> {
	@Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
		super.bind(finder, target, source);

		View view;
		view = finder.findRequiredView(source, R.id.submit_review, "method 'submit_review'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(
				View p0
			) {
				target.submit_review();
			}
		});
		view = finder.findRequiredView(source, R.id.cancel_action, "method 'cancel_ride'");
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(
				View p0
			) {
				target.cancel_ride();
			}
		});
	}

	@Override public void unbind(T target) {
		super.unbind(target);

	}
}
