/*
 * Holds fixed layout sizes: two float cell heights and seven int padding and view-height values,
 * with no units stated in the code.
 */
package com.zalvavan.Facta.Config;

public class Layout {

    public static final float DEFAULT_CELL_HEIGHT = 120f;

    public static final float MYPAGE_CELL_HEIGHT = 130f;

    public static final int CONTENT_PADDING = 20;

    public static final int TOP_VIEW_HEIGHT = 40;

    public static final int BOTTOM_VIEW_HEIGHT = 50;

    public static final int HOME_CONTENT_HEIGHT = 90;

    public static final int HOME_TOP_SCROLL_MENU_HEIGHT = 50;

    public static final int SEARCH_NAV_HEIGHT = 50;

    public static final int TEXT_PADDING = 10;
}
