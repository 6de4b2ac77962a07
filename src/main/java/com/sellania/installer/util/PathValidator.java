/*
 * Validates installer targets on an IBM i system: IFS directories, which may be created on demand,
 * and library names, which are checked first against a naming pattern and then for existence. Both
 * checks report ordinary failures through VALIDATE_RESULT instead of throwing. They take the
 * connection, the install type and the ASP device list from the InstallerValues passed to the
 * constructor. A library lookup walks the ASP devices and stops at the first one that holds the
 * library.
 */
package com.sellania.installer.util;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Exception;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.ObjectDescription;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.sellania.installer.constants.InstallType;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathValidator {
  private static final Logger LOG                         = LoggerFactory.getLogger(PathValidator.class);
  /**
   * One leading letter, $, § or #, then up to nine letters, digits, dots, underscores, $, § or #,
   * so 1 to 10 characters: "MYLIB" passes, while "1LIB" and any 11-character name fail.
   */
  private static final Pattern PATTERN_VALID_DB2_NAME     = Pattern.compile("^[A-Za-z\\$§#]{1}[A-Za-z0-9\\._\\$§#]{0,9}$");

  private InstallerValues      userValues                 = null;

  public enum VALIDATE_RESULT {
    OK,
    ERROR_EXISTS,
    ERROR_EXISTS_NOT,
    ERROR_IFS_NOT_CREATE,
    ERROR_IFS_NO_DIRECTORY,
    ERROR_DB2_SEMANTIK;
  }

  public PathValidator(InstallerValues userValues) {
    this.userValues = userValues;
  }

  /**
   * A missing path fails with ERROR_EXISTS_NOT unless create is set, in which case mkdirs builds
   * it together with any missing parents; a path that already exists must be a directory.
   */
  public VALIDATE_RESULT validateIfs(String path, boolean create) throws Exception {
    IFSFile file = new IFSFile(userValues.getSystemConnection(), path);
    if (!file.exists()) {
      if (!create) {
        LOG.error("IFS path does not exist [" + path + "]");
        return VALIDATE_RESULT.ERROR_EXISTS_NOT;
      }
      else if (!file.mkdirs()) {
        LOG.error("Could not create IFS path [" + path + "]");
        return VALIDATE_RESULT.ERROR_IFS_NOT_CREATE;
      }
    }
    else if (!file.isDirectory()) {
      LOG.error("IFS path is not a directory [" + path + "]");
      return VALIDATE_RESULT.ERROR_IFS_NO_DIRECTORY;
    }
    return VALIDATE_RESULT.OK;
  }

  public VALIDATE_RESULT validateLib(String libName) throws Exception {
    // A NEW install expects the library to be absent; every other install type expects it to
    // exist.
    boolean isNewLibrary = this.userValues.getInstallType() == InstallType.NEW;
    return validateLib(libName, isNewLibrary);
  }

  public VALIDATE_RESULT validateLib(String libName, boolean isNewLibrary) throws Exception {
    // check library semantic
    if (!isValidLibSemantik(libName)) return VALIDATE_RESULT.ERROR_DB2_SEMANTIK;

    // check if library exists in db2
    ObjectDescription libdesc = getLibraryIfExist(libName);

    // a new library must not exist yet, an existing one must be found
    if (isNewLibrary) {
      if (libdesc != null) return VALIDATE_RESULT.ERROR_EXISTS;
    }
    else {
      if (libdesc == null) return VALIDATE_RESULT.ERROR_EXISTS_NOT;
    }
    return VALIDATE_RESULT.OK;
  }

  public boolean isValidLibSemantik(String lib) {
    Matcher match = PATTERN_VALID_DB2_NAME.matcher(lib);
    return match.matches();
  }

  /**
   * Returns null when no device holds the library, including when the device list is empty; if
   * several devices match, their order decides which description is returned.
   */
  private ObjectDescription getLibraryIfExist(String libName) throws AS400Exception, AS400SecurityException,
      ErrorCompletingRequestException, InterruptedException, IOException, ObjectDoesNotExistException {
    AS400 system = this.userValues.getSystemConnection();
    for (AspDevice iasp : this.userValues.getAspDevices()) {
      if ("*SYSBAS".equals(iasp.getName())) {
        // *SYSBAS is addressed by its IFS path, so "MYLIB" becomes "/QSYS.LIB/MYLIB.LIB".
        String appLibFQN = libName + ".LIB";
        String applibPath = "/QSYS.LIB";
        applibPath += "/" + appLibFQN;
        ObjectDescription libdesc = new ObjectDescription(system, applibPath);
        if (libdesc.exists()) {
          return libdesc;
        }
      }
      else {
        // Other devices are addressed by library name plus the ASP device name.
        ObjectDescription libdesc = new ObjectDescription(system, "QSYS", libName, "LIB", iasp.getName());
        if (libdesc.exists()) {
          return libdesc;
        }
      }
    }
    return null;
  }

}
