/*
 * Names the XML configuration files, the element and attribute names read from them, and the
 * keywords used in condition and error-handling attributes. Every member is a public static final
 * String literal, so each is a compile-time constant that the Java compiler inlines into the
 * classes that use it; changing a value means recompiling those classes too.
 */
package com.sellania.installer.constants;

public class ConstantsXML {

    /**
     * The folder ends with a slash, so a file name can be appended directly:
     * INSTALLER_XMLFILE_FOLDER + INSTALLER_XMLFILE gives "config/xml/config.xml".
     */
    public static final String INSTALLER_XMLFILE_FOLDER = "config/xml/";
    public static final String INSTALLER_XMLFILE        = "config.xml";
    public static final String INSTALLER_PLAIN_CONF     = "SyntheticaPlainLookAndFeel.xml";
    public static final String LANGUAGE_XMLFILE         = "languages.xml";
    public static final String MODULE_XMLFILE           = "modules.xml";

    public static final String ELEMENT_DEFAULTS      = "defaults";
    public static final String ELEMENT_LANGUAGE      = "language";
    public static final String ELEMENT_SUPPORTED     = "supported";
    public static final String ELEMENT_OS            = "os";
    public static final String ELEMENT_PRODUCTLOAD   = "productload";
    public static final String ELEMENT_PTFGROUP      = "ptfgroup";
    public static final String ELEMENT_PTF           = "ptf";
    /**
     * The XML name is "upgrade_from", not "upgrade", so the constant name does not match the text
     * it looks for.
     */
    public static final String ELEMENT_UPGRADE       = "upgrade_from";
    public static final String ELEMENT_UPDATE        = "update";
    public static final String ELEMENT_INSTALL       = "install";
    public static final String ELEMENT_MODULE        = "module";
    public static final String ELEMENT_DEPENDS       = "depends";
    public static final String ELEMENT_VERSION       = "version";
    public static final String ELEMENT_SOFTWARE      = "software";

    public static final String ELEMENT_PERMISSIONLIST = "userpermissions";
    public static final String ELEMENT_CHOICE         = "choice";

    public static final String ELEMENT_SPECIAL_LOGIC = "speciallogic";

    public static final String ATTRIBUTE_ID          = "id";
    public static final String ATTRIBUTE_KEY         = "key";
    public static final String ATTRIBUTE_VALUE       = "value";
    public static final String ATTRIBUTE_RELEASE     = "release";
    public static final String ATTRIBUTE_FEATURE     = "feature";
    public static final String ATTRIBUTE_DESCRIPTION = "description";
    public static final String ATTRIBUTE_OPTION      = "option";
    public static final String ATTRIBUTE_ERRORHANDLING = "errorHandling";
    public static final String ATTRIBUTE_NAME          = "name";
    public static final String ATTRIBUTE_PRESELECTED   = "preselected";
    public static final String ATTRIBUTE_LEVEL         = "level";
    /**
     * Both group attributes have short XML names: "order" and "expand", without a group prefix.
     */
    public static final String ATTRIBUTE_GROUPORDER    = "order";
    public static final String ATTRIBUTE_GROUPEXPAND   = "expand";
    public static final String ATTRIBUTE_LOCKED        = "locked";
    public static final String ATTRIBUTE_VERSION       = "version";
    public static final String ATTRIBUTE_CONDITION     = "condition";
    public static final String ATTRIBUTE_ONERROR       = "onerror";

    /**
     * These attribute names are the same strings as Constants.LANGUAGE_EN and
     * Constants.LANGUAGE_DE, so a language code can be used directly as an attribute name.
     */
    public static final String ATTRIBUTE_ENGLISH     = "en";
    public static final String ATTRIBUTE_GERMAN      = "de";

    /**
     * The Java literal "\\n" is two characters, a backslash and an n, not a line break; it matches
     * that escaped sequence as written in XML text.
     */
    public static final String NEWLINE_CHAR          = "\\n";

    public static final String VALUE_ONERROR_WARN    = "warn";
    /**
     * Two-letter comparator keywords; together with the four ordering keywords below there are
     * six, and they are matched exactly as written, in lowercase.
     */
    public static final String CONDITION_EQUAL       = "eq";
    public static final String CONDITION_NOT_EQUAL   = "ne";

    public static final String CONDITION_LESS_THAN   = "lt";
    public static final String CONDITION_GREATER_THAN = "gt";
    public static final String CONDITION_LESS_OR_EQUAL = "le";
    public static final String CONDITION_GREATER_OR_EQUAL = "ge";

    /**
     * Unlike the comparators, these keywords are full words, and "isEmpty" is camel-case, so
     * matching it needs that exact capitalization.
     */
    public static final String CONDITION_EXISTS      = "exists";
    public static final String CONDITION_IS_EMPTY      = "isEmpty";
}
