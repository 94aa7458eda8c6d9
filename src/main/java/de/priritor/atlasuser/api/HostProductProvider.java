package de.priritor.atlasuser.api;

/** Provides access to information about the host product. */
public interface HostProductProvider {
  /**
   * Returns the current HostProduct that this application is running on.
   * 
   * @see HostProduct
   */
  public HostProduct getHostProduct();

  /**
   * Returns the prefix that should be used for the current host product.
   * 
   * <p>
   * Please note: As the {@link HostProduct} enum gets new products, this method must be adapted here as well. An
   * unhandled product yields the prefix "UNKNOWN_HOSTPRODUCT.".
   */
  public default String getApplicationPrefix() {
    // Every prefix ends in a dot, so an appended key reads e.g. "BAMBOO.key". A null host product
    // throws NullPointerException here rather than reaching default.
    switch (getHostProduct()) {
      case JIRA:
        return "JIRA.PROP.";
      case CONFLUENCE:
        return "CONFLUENCE.UD.";
      case BITBUCKET:
        return "BITBUCKET.";
      case BAMBOO:
        return "BAMBOO.";
      case FECRU:
        return "FECRU.";
      // Reached only by HostProduct constants that have no case above.
      default:
        return "UNKNOWN_HOSTPRODUCT.";
    }
  }
}
