/*
 * Holds this app's C2D_MESSAGE permission name as a string constant.
 */
package ru.dralelor.vkt3;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "ru.dralelor.vkt3.permission.C2D_MESSAGE";
  }
}
