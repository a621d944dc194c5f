// Written by hand in the shape ButterKnife 7.0.1's processor generates; the processor does not run (-proc:none).
package com.jallavex.hifitravels;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

public class BaseActivity$$ViewBinder<T extends com.jallavex.hifitravels.BaseActivity> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
  }

  @Override public void unbind(T target) {
  }
}
