/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package net.dorrilin.rowland;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "net.dorrilin.rowland.permission.C2D_MESSAGE";
  }
}
