/*
 * Holds UI lookup tables of resource IDs: weekday names, plus the tab bar's titles with their
 * normal and selected icons.
 */
package com.alvoza.tv.example.constant;

import com.alvoza.tv.example.R;

public class Constants {

    /**
     * Ordered Sunday to Saturday, so index 0 is Sunday; java.util.Calendar's DAY_OF_WEEK minus one
     * lines up with it.
     */
    public static int WEEK_DAY[] = {
            R.string.sunday,
            R.string.monday,
            R.string.tuesday,
            R.string.wednesday,
            R.string.thursday,
            R.string.friday,
            R.string.saturday
    };

    //网格列数
    public final static int GRID_COLUMNS_COUNT = 5;
    //视频网格可见的列数
    public final static int GRID_VIDEO_COLUMNS_COUNT = 5;

    private final static int NAV_BAR_PRIVATE = R.string.tab_private_file;
    private final static int NAV_BAR_OFFLINE = R.string.tab_offline_download;
    private final static int NAV_BAR_PUBLIC = R.string.tab_public_file;
    private final static int NAV_BAR_USB = R.string.tab_usb_hard_drive;

    /**
     * TITLE_NAV_BAR and both icon arrays are parallel: the same index is the same tab, so a new
     * tab needs an entry at the same position in all three.
     */
    public final static int[] TITLE_NAV_BAR = {
            NAV_BAR_PRIVATE,
            NAV_BAR_OFFLINE,
            NAV_BAR_PUBLIC,
            NAV_BAR_USB
    };

    public final static int[] ICON_NAV_BAR_NORMAL = {
            R.drawable.icon_tab_private_file,
            R.drawable.icon_tab_offline_download,
            R.drawable.icon_tab_public_file,
            R.drawable.icon_tab_usb_hard_drive
    };

    public final static int[] ICON_NAV_BAR_SELECTED = {
            R.drawable.icon_tab_private_file_selected,
            R.drawable.icon_tab_offline_download_selected,
            R.drawable.icon_tab_public_file_selected,
            R.drawable.icon_tab_usb_hard_drive_selected
    };

}
