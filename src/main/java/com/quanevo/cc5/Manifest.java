/*
 * Holds the package-scoped permission name for C2D messages as a constant.
 */
package com.quanevo.cc5;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.telvator.enchanteddarkseedgoog.permission.C2D_MESSAGE";
  }
}
