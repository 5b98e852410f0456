/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package fenverio.matchstars;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "fenverio.matchstars.permission.C2D_MESSAGE";
  }
}
