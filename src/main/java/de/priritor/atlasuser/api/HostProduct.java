/*
 * Lists the five host products; HostProductProvider maps each one to its property prefix.
 */
package de.priritor.atlasuser.api;

public enum HostProduct {
  JIRA,
  CONFLUENCE,
  BITBUCKET,
  BAMBOO,
  FECRU;
}
