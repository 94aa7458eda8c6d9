package de.priritor.atlasuser.api;

/** Provides number of available licenses. */
public interface LicenseCountProvider {
  /** Indicates the absence of an applicable limit or too many to count. */
  static final int UNLIMITED = Integer.MAX_VALUE;

  /** Indicates that the value is not applicable to the current product. */
  static final int NOT_APPLICABLE = -2;

  /**
   * The defaults return NOT_APPLICABLE (-2). Check for it and for UNLIMITED (Integer.MAX_VALUE)
   * before doing arithmetic on a count, since adding to UNLIMITED overflows.
   */
  public default int getAvailableConfluenceUserLicenses() {
    return NOT_APPLICABLE;
  }

  public default int getAvailableBitbucketUserLicenses() {
    return NOT_APPLICABLE;
  }

  public default int getAvailableJiraCoreUserLicenses() {
    return NOT_APPLICABLE;
  }

  public default int getAvailableJiraSoftwareUserLicenses() {
    return NOT_APPLICABLE;
  }

  public default int getAvailableJSMUserLicenses() {
    return NOT_APPLICABLE;
  }

}
