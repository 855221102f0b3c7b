/*
 * Holds the SIP-related Android permission names as string constants under a nested permission
 * class.
 */
package org.talvimex.galaxy;

public final class Manifest {

  public static final class permission {
    public static final String CONFIGURE_SIP = "android.permission.CONFIGURE_SIP";
    public static final String USE_SIP = "android.permission.USE_SIP";
  }


}
