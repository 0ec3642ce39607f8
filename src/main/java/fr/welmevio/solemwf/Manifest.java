package fr.welmevio.solemwf;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Permission name built from the application ID; it has to match the package the build uses.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "fr.krain.krain.permission.C2D_MESSAGE";
  }
}
