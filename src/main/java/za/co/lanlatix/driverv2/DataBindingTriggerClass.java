package za.co.lanlatix.driverv2;

/**
 * This is generated from all the `BindingAdapter` annotations found in the compiled sources. Each
 * `BindingAdapter` is validated to ensure that it points to a valid setter. If it does, there will be a reference in
 * this file to prevent the setter from being removed. If there is no reference, the `BindingAdapter` annotation will be
 * removed.
 *
 * NOTE: This file is generated only when using data binding in your application.
 */
public class DataBindingTriggerClass {}
