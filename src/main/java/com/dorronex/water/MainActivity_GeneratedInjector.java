/*
 * ActivityC implements this interface to inject MainActivity's fields.
 */
package com.dorronex.water;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
