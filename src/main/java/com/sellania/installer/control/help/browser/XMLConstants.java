package com.sellania.installer.control.help.browser;

/**
 * Constants for all of the parsing elements of the help browser config XML File
 *
 */
public class XMLConstants
{
    /**
     * Element for control/help/images XMLConfigFile
     * - holds all Images with Paths
     */
    public static final String ELEMENT_IMAGES = "images";

    /**
     * Element for control/help/websites XMLConfigFile
     * - holds all Webpages with Paths
     */
    public static final String ELEMENT_PAGES = "pages";

    /**
     * Element for HelpStep/Content Holder for Installer
     */
    public static final String ELEMENT_INSTALLSTEPS = "installsteps";

    /**
     * Element for HelpStep/Content Holder for SysCheck
     */
    public static final String ELEMENT_SYSCHECKSTEPS = "syschecksteps";

    /**
     * Attribute ID for different Elements
     */
    public static final String ATTRIBUTE_ID = "id";

    /**
     * Attribute ID for location of stored elements
     */
    public static final String ATTRIBUTE_LOCATION = "location";

    /**
     * Attribute Type for different Elements
     */
    public static final String ATTRIBUTE_TYPE = "type";

    /**
     * Attribute to identify a timeout for different Elements
     */
    public static final String ATTRIBUTE_TIMEOUT = "timeout";

    /**
     * Attribute to identify a loop in HelpSteps
     */
    public static final String ATTRIBUTE_LOOP = "loop";

    /**
     * Attribute to identify SystemLanguage-specific browser - images
     */
    public static final String ATTRIBUTE_LANG = "lang";


}
