/*
 * Builds environment variable names from Constants.SOFTWARE_NAME. With "IEFFECT", ENVVAR_PREFIX is
 * "IEFFECT_" and ENVVAR_INSTALL_ACTIVE is "IEFFECT_INSTALL_ACTIVE". The suffix constants carry no
 * prefix.
 */
package com.sellania.installer.constants;

public class EnvironmentVariables {

    public static final String ENVVAR_PREFIX          = Constants.SOFTWARE_NAME + "_";
    public static final String ENVVAR_APP_LIB_SUFFIX  = "_APPSCHEMA";
    public static final String ENVVAR_APP_DEV_SUFFIX  = "_APPDEVICE";
    public static final String ENVVAR_DAT_LIB_SUFFIX  = "_DBSCHEMA";
    public static final String ENVVAR_LNG_LIB_SUFFIX   = "_LNGSCHEMA";
    public static final String ENVVAR_INSTALL_ACTIVE = ENVVAR_PREFIX + "INSTALL_ACTIVE";
    public static final String ENVVAR_V2R7M0_IASP_SUFFIX = "_IASP";
    public static final String ENVVAR_V2R7M0_IASPLIB_SUFFIX = "_IASPLIB";
}
