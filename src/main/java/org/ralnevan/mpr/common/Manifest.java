package org.ralnevan.mpr.common;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  /**
   * Permission string built from the application id, as cloud-to-device messaging expects.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "org.americanpublicmedia.marketplace.permission.C2D_MESSAGE";
  }
}
