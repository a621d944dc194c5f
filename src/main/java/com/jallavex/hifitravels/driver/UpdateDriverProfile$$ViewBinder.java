/*
 * Connects the driver profile screen's layout to its activity. bind looks up each required view by
 * id, casts it into the matching field of the target, and attaches click listeners that call the
 * target's image-pick, cancel and update handlers. unbind clears the same fields again. The parent
 * binder runs first in both directions, so the base activity's views are handled before these.
 */
package com.jallavex.hifitravels.driver;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.jallavex.hifitravels.BaseActivity$$ViewBinder;
import com.jallavex.hifitravels.R;
import com.jallavex.hifitravels.view.CircleImageView;

/**
 * T is bounded by the activity so the generated code can assign its package-visible fields and
 * call its handler methods directly.
 */
public class UpdateDriverProfile$$ViewBinder<T extends UpdateDriverProfile> extends BaseActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // Lets the base activity's binder fill its own views before this screen's views are looked up.
    super.bind(finder, target, source);

    View view;
    // findRequiredView fails with the quoted description when the id is not in the inflated
    // layout, so binding stops at the first missing view; it must therefore run after the layout
    // is set.
    view = finder.findRequiredView(source, R.id.name, "field 'name'");
    target.name = finder.castView(view, R.id.name, "field 'name'");
    view = finder.findRequiredView(source, R.id.licence_no, "field 'licence_no'");
    target.licence_no = finder.castView(view, R.id.licence_no, "field 'licence_no'");
    view = finder.findRequiredView(source, R.id.rate_first, "field 'rate_first'");
    target.rate_first = finder.castView(view, R.id.rate_first, "field 'rate_first'");
    view = finder.findRequiredView(source, R.id.rate_km, "field 'rate_km'");
    target.rate_km = finder.castView(view, R.id.rate_km, "field 'rate_km'");
    view = finder.findRequiredView(source, R.id.allow_passengers, "field 'allow_passengers'");
    target.allow_passengers = finder.castView(view, R.id.allow_passengers, "field 'allow_passengers'");
    view = finder.findRequiredView(source, R.id.vehicle_registration_no, "field 'vehicle_registration_no'");
    target.vehicle_registration_no = finder.castView(view, R.id.vehicle_registration_no, "field 'vehicle_registration_no'");
    view = finder.findRequiredView(source, R.id.vehicle_color, "field 'vehicle_color'");
    target.vehicle_color = finder.castView(view, R.id.vehicle_color, "field 'vehicle_color'");
    view = finder.findRequiredView(source, R.id.vehicle_model, "field 'vehicle_model'");
    target.vehicle_model = finder.castView(view, R.id.vehicle_model, "field 'vehicle_model'");
    view = finder.findRequiredView(source, R.id.email, "field 'email'");
    target.email = finder.castView(view, R.id.email, "field 'email'");
    view = finder.findRequiredView(source, R.id.vehicle_brand, "field 'vehicle_brand'");
    target.vehicle_brand = finder.castView(view, R.id.vehicle_brand, "field 'vehicle_brand'");
    view = finder.findRequiredView(source, R.id.contact_no, "field 'contact_no'");
    target.contact_no = finder.castView(view, R.id.contact_no, "field 'contact_no'");
    view = finder.findRequiredView(source, R.id.company_name, "field 'company_name'");
    target.company_name = finder.castView(view, R.id.company_name, "field 'company_name'");
    // This view carries both a field and a click handler, which is why the description names both
    // for the error text.
    view = finder.findRequiredView(source, R.id.company_profile, "field 'company_profile' and method 'selectCompanyProfile'");
    target.company_profile = finder.castView(view, R.id.company_profile, "field 'company_profile'");
    // The debouncing listener turns taps that arrive before the first one is handled into a single
    // handler call, so one quick double tap opens the picker once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.selectCompanyProfile();
      }
    });
    view = finder.findRequiredView(source, R.id.user_profile, "field 'user_profile' and method 'selectUserProfile'");
    target.user_profile = finder.castView(view, R.id.user_profile, "field 'user_profile'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.selectUserProfile();
      }
    });
    view = finder.findRequiredView(source, R.id.car_image_2, "field 'car_image_2' and method 'selectCarImage2'");
    target.car_image_2 = finder.castView(view, R.id.car_image_2, "field 'car_image_2'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.selectCarImage2();
      }
    });
    view = finder.findRequiredView(source, R.id.car_image_1, "field 'car_image_1' and method 'selectCarImage'");
    target.car_image_1 = finder.castView(view, R.id.car_image_1, "field 'car_image_1'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.selectCarImage();
      }
    });
    // Cancel and update buttons get only listeners and no field, so unbind has nothing of theirs
    // to clear.
    view = finder.findRequiredView(source, R.id.cancel, "method 'onCancel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onCancel();
      }
    });
    view = finder.findRequiredView(source, R.id.update_profile, "method 'updateProfile'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.updateProfile();
      }
    });
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    // Nulling the fields drops the activity's references to the views; the click listeners stay
    // attached to the views themselves.
    target.name = null;
    target.licence_no = null;
    target.rate_first = null;
    target.rate_km = null;
    target.allow_passengers = null;
    target.vehicle_registration_no = null;
    target.vehicle_color = null;
    target.vehicle_model = null;
    target.email = null;
    target.vehicle_brand = null;
    target.contact_no = null;
    target.company_name = null;
    target.company_profile = null;
    target.user_profile = null;
    target.car_image_2 = null;
    target.car_image_1 = null;
  }
}
