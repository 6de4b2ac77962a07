/*
 * Holds fixed message texts for failures while moving files during installation, kept as shared
 * string constants.
 */
package com.sellania.installer.control.installation;

public class ExceptionMessage
{
    //---------- FILE MOVING EXCEPTIONS ----------
    public static final String ERROR_DECIDE_FILE_SOURCE = "Error while deciding source of files";
    public static final String ERROR_FILE_SPECIAL_HANDLING = "Error while handling specials of files";
    public static final String ERROR_COPY_AND_DOWNLOAD = "Error while moving files";
    
}
