package com.dorrerio.rdt;

/**
 * Constants shared by the RDT classes.
 */
public interface RDTConstant {
  /**
   * The engine's install directory, from the environment variable NS_WDIR.
   */
  public static final String NS_WDIR = System.getenv("NS_WDIR");
}
