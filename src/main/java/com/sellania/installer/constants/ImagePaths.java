/*
 * Lists the relative paths of the installer's images: panel backgrounds, tree node icons,
 * application icons in several sizes, group checkbox states and status icons. Every path begins
 * with "images/app/", the same folder used by Constants.LICENCEFILE, so moving that folder means
 * changing all of them.
 */
package com.sellania.installer.constants;

public class ImagePaths {

    public static final String BG_SPACE_PANEL = "images/app/bg_space_panel.jpg";
    public static final String BG_DESCRIPTION_PANEL = "images/app/bg_description_panel.jpg";
    public static final String BG_LOGO_PANEL  = "images/app/bg_logo_panel.jpg";
    public static final String BG_BODY_PANEL  = "images/app/bg_body_panel.jpg";
    public static final String BG_TAIL_PANEL  = "images/app/bg_tail_panel.jpg";
    public static final String BG_HELP_PANEL  = "images/app/bg_help_panel.jpg";

    public static final String LOCKEDICON     = "images/app/icon_locked.png";
    /**
     * Tree node icons are GIF files, while the locked icon above is a PNG; the extension must
     * match the stored file exactly.
     */
    public static final String PTFICON        = "images/app/ptf.gif";
    public static final String PTFGROUPICON   = "images/app/ptfgroup.gif";
    public static final String PRODUCTICON    = "images/app/product.gif";
    public static final String CHOICEICON     = "images/app/choice.gif";

    /**
     * The same white icon in four sizes given by the file names, from 16 to 48 px; IEFFECT_ICON
     * points to a different, non-white image.
     */
    public static final String APPLICATION_ICON_16  = "images/app/icon_white_16px.png";
    public static final String APPLICATION_ICON_24  = "images/app/icon_white_24px.png";
    public static final String APPLICATION_ICON_32  = "images/app/icon_white_32px.png";
    public static final String APPLICATION_ICON_48  = "images/app/icon_white_48px.png";
    public static final String IEFFECT_ICON         = "images/app/icon_16px.png";

    /**
     * There are three group states: empty, checked and half-checked. Each has an enabled image
     * here and a disabled image below whose file name adds "_disabled", so a new state needs both.
     */
    public static final String GROUP_EMPTY_ICON     ="images/app/group_empty.png";
    public static final String GROUP_CHECKED_ICON   ="images/app/group_checked.png";
    public static final String GROUP_HALFCHECKED_ICON ="images/app/group_halfchecked.png";

    public static final String GROUP_DISABLED_EMPTY_ICON     ="images/app/group_empty_disabled.png";
    public static final String GROUP_DISABLED_CHECKED_ICON   ="images/app/group_checked_disabled.png";
    public static final String GROUP_DISABLED_HALFCHECKED_ICON ="images/app/group_halfchecked_disabled.png";

    /**
     * The loading indicator is a GIF, which allows animation, while the three result icons are PNG
     * files.
     */
    public static final String ICON_LOADING  = "images/app/icon_loading.gif";
    public static final String ICON_ERROR    = "images/app/icon_error.png";
    public static final String ICON_ALERT    = "images/app/icon_alert.png";
    public static final String ICON_OK       = "images/app/icon_ok.png";
}
