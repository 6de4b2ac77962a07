/*
 * Holds shared constants for the installer: the product identifier, buffer sizes, file and path
 * names, library names, placeholder markers, error-handling keywords and a few numeric settings.
 * Nearly all members are static final and fixed when the class loads. APPLICATION_TYPE,
 * LOOKNFEEL_LICINFO and LOOKNFEEL_LICKEY are not final, so any code can reassign them, and every
 * reader in the JVM sees the change. FILE_2MEBEFF_BUILD is derived from PRODUCT_ID, so changing
 * the identifier moves that path too.
 */
package com.sellania.installer.constants;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Declaring the class abstract stops it from being created with new, although a subclass could
 * still be instantiated.
 */
public abstract class Constants {

    public static final String PRODUCT_ID = "2MEBEFF";

    /**
     * Mutable global that defaults to INSTALLER; because it is not final, startup code can switch
     * it to SYSTEMCHECK, and the new value applies to every reader from then on.
     */
    public static APP_TYPE APPLICATION_TYPE = APP_TYPE.INSTALLER;
    public static enum APP_TYPE {
        INSTALLER,
        SYSTEMCHECK
    }

    public static final int    FBUFLEN             = 256000;
    public static final int    URLBUFLEN           = 256000;
    public static final String MD5_SUFFIX          = ".MD5";
    public static final String ZIP_SUFFIX          = ".ZIP";

    /**
     * Each entry is one "key=value" string. Like LOOKNFEEL_LICKEY, the array is not final, so the
     * whole array or single entries can be replaced at runtime.
     */
    public static String[]   LOOKNFEEL_LICINFO   = {"Licensee=Example Corp", "LicenseRegistrationNumber=<REGISTRATION_NUMBER>",
                                                    "Product=Synthetica", "LicenseType=Standard Site License",
                                                    "ExpireDate=--.--.----", "MaxVersion=2.29.999"};
    public static String     LOOKNFEEL_LICKEY    = "<LICENSE_KEY>";
    public static final String LICENCEFILE       = "images/app/license.txt";
    public static final String LOCKFILE          = "installer.lock";

    public static final String FILE_LICENSE_DIRECTORY = "/home/ieffect";
    public static final String FILE_LICENSE_DAT       = "license.dat";
    public static final String FILE_LICENSE_SH        = "license.sh";

    public static final String FILE_WEBCTRL_PATH        = "/tmp/2MEBEFF/https/";
    public static final String FILE_WEBCTRL_KEY_SUFFIX  = ".key";
    public static final String FILE_WEBCTRL_CRT_SUFFIX  = ".crt";

    /**
     * Resolved only once, at class load, from the user.home system property, so a later change to
     * that property does not move this path.
     */
    public static final Path   USER_DOWNLOAD_PATH     = Paths.get(System.getProperty("user.home"), "Downloads");

    /**
     * Relative to the working directory; with PRODUCT_ID "2MEBEFF" this evaluates to
     * "./2MEBEFF/software/2MEBEFF.build".
     */
    public static final String FILE_2MEBEFF_BUILD  = "./" + Constants.PRODUCT_ID + "/software/" + Constants.PRODUCT_ID + ".build";
    public static final String LIBRARY_SUFFIX      = ".LIB";
    public static final String TYPE_OBJDESC_LIBRARY= "LIB";
    public static final String BASE_LIBRARY        = "QSYS";
    public static final String VAR_VALUE_CURRENTDATE = "*CURRENTDATE";
    public static final String VAR_VALUE_CURRENTTIME = "*CURRENTTIME";
    public static final String VAR_VALUE_VERSION     = "*VERSION";
    /**
     * The system marker is the single marker doubled, so any text that starts with "%%" also
     * starts with "%"; a check for the single form matches both unless the double form is tested
     * first.
     */
    public static final String SYSTEM_VAR_IDENTIFIER = "%%";
    public static final String VAR_IDENTIFIER        = "%";
    public static final String ASP_DEVICE_DEFAULT    = "*SYSBAS";
    public static final String ERROR_HANDLING_ROLLBACK     = "rollback";
    public static final String ERROR_HANDLING_STOP         = "stop";
    public static final String ERROR_HANDLING_PROCEED      = "proceed";
    public static final String ERROR_HANDLING_IGNORE       = "ignore";
    public static final String LOG_SPACE             = "    ";
    /**
     * Codes 1 to 4 for the four library kinds. They are boxed Integers, so compare them with
     * equals; == only happens to work because autoboxed values from -128 to 127 are cached.
     */
    public static final Integer TYPE_SYSLIBRARY      = 1;
    public static final Integer TYPE_APPLIBRARY      = 2;
    public static final Integer TYPE_DATALIBRARY     = 3;
    public static final Integer TYPE_LNGLIBRARY      = 4;
    /**
     * The "*"-prefixed values and the plain "true"/"false" values are separate spellings, so a
     * check against one form does not match the other.
     */
    public static final String VALUE_YES             = "*YES";
    public static final String VALUE_NO              = "*NO";
    public static final String VALUE_NONE            = "*NONE";
    public static final String NONE                  = "NONE";
    public static final String VALUE_TRUE            = "true";
    public static final String VALUE_FALSE           = "false";
    public static final String TMP_LIBRARY           = "IEFFTEMP";
    public static final String DEFAULT_DATALIB       = "IEFFECTDB";
    public static final String SOFTWARE_NAME         = "IEFFECT";
    public static final String USER_NAME             = "IEFFECT";
    public static final String OWNER_CHECKOBJ        = "PRDDFN";
    public static final String OWNER_CHECKOBJTYPE    = "PRDDFN";
    public static final String OWNER_OBJTYPE         = "USRPRF";
    public static final String SYSOPR_MSGQUEUE       = "/qsys.lib/qsysopr.msgq";
    public static final String[] INSTALL_JOB_SYSLIBS = {"QHTTPSVR"};

    public static final String LANGUAGE_DE        = "de";
    public static final String LANGUAGE_EN        = "en";

    public static final String DOUBLE_SPACE          = "  ";
    public static final String SINGLE_SPACE          = " ";
    public static final String SINGLE_COMMA          = ",";

    /**
     * Positions in a three-part condition: left value, comparator, right value. For a split of
     * {"a","eq","b"}, index 1 gives "eq" and index 2 gives "b".
     */
    public static final int    CONDITION_INDEX_LEFTVALUE  = 0;
    public static final int    CONDITION_INDEX_COMPARATOR = 1;
    public static final int    CONDITION_INDEX_RIGHTVALUE = 2;

    public static final int    JOB_RUN_PRIORITY        = 15;
    public static final int    QUEUE_WATCHER_TIMEOUT   = 10;

}
