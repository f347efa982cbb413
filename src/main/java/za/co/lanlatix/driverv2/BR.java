/*
 * Declares a single constant id, _all, with the value zero.
 */
package za.co.lanlatix.driverv2;

public class BR {
  public static final int _all = 0;
}
