/*
 * Checked exception for an inactive Crowd Directory; the message shows its id and name, e.g.
 * "Directory 3:Internal is not active".
 */
package de.priritor.atlasuser.api.exception;

import com.atlassian.crowd.embedded.api.Directory;

public class DirectoryInactiveException extends Exception {

  public DirectoryInactiveException(Directory directory) {
    super("Directory " + directory.getId() + ":" + directory.getName() + " is not active");
  }

}
