/*
 * Defines placeholder tokens, each wrapped in single percent signs to match
 * Constants.VAR_IDENTIFIER (for example "%sys_lib%"), along with the current date and time
 * formatted once when the class loads.
 */
package com.sellania.installer.constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Variables {

    public static final String  VAR_APP_LIB          = "%application_schema%";
    public static final String  VAR_APP_DEV          = "%application_device%";
    public static final String  VAR_APP_CAT          = "%application_catalog%";
    public static final String  VAR_DAT_LIB          = "%database_schema%";
    public static final String  VAR_DAT_DEV          = "%database_device%";
    public static final String  VAR_DAT_CAT          = "%database_catalog%";
    public static final String  VAR_PRIMARY_LANG     = "%primary_language%";
    public static final String  VAR_SYS_LIB          = "%sys_lib%";
    public static final String  VAR_TMP_DIR          = "%temp_dir%";
    public static final String  VAR_TMP_LOGFILE      = "%temp_logfile%";
    public static final String  VAR_HELP_CONFIG      = "%browser_config%";
    public static final String  VAR_UPDATE_SITE      = "%updatesite%";
    public static final String  VAR_ONLINE_FILES_SITE = "%onlineFilesSite%";
    public static final String  VAR_IEFFECT_VERSION  = "%ieffect_version%";
    public static final String  VAR_PREVIOUS_VERSION = "%previous_version%";
    public static final String  VAR_SECONDARY_LANGUAGE = "%secondary_language%";
    public static final String  VAR_MODULES          = "%modules%";
    public static final String  VAR_IEFFECT_PASSWORD = "%password%";

    // INTERNAL VARIABLES
    private static Date currentDate = Calendar.getInstance().getTime();
    /**
     * Both values come from the same currentDate captured at class load, so they agree with each
     * other and never change for the life of the JVM. They use the default time zone; for example,
     * 14:05:09 gives VALUE_CURRENT_TIME "140509", and the date is always eight digits.
     */
    public static final String  VALUE_CURRENT_DATE = new SimpleDateFormat("yyyyMMdd").format(currentDate);
    public static final String  VALUE_CURRENT_TIME = new SimpleDateFormat("HHmmss").format(currentDate);
    
}
