/*
 * Lets the root component inject the application object's fields.
 */
package com.dorronex.water;

public interface DorronexWaterApplication_GeneratedInjector {
  void injectDorronexWaterApplication(DorronexWaterApplication dorronexWaterApplication);
}
