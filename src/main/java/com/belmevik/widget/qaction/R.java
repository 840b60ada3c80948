package com.belmevik.widget.qaction;

public final class R {
    public static final class anim {
        public static final int gd_grow_from_bottom = 2130968576;
        public static final int gd_grow_from_bottomleft_to_topright = 2130968577;
        public static final int gd_grow_from_bottomright_to_topleft = 2130968578;
        public static final int gd_grow_from_top = 2130968579;
        public static final int gd_grow_from_topleft_to_bottomright = 2130968580;
        public static final int gd_grow_from_topright_to_bottomleft = 2130968581;
        public static final int gd_rack = 2130968582;
        public static final int gd_shrink_from_bottom = 2130968583;
        public static final int gd_shrink_from_bottomleft_to_topright = 2130968584;
        public static final int gd_shrink_from_bottomright_to_topleft = 2130968585;
        public static final int gd_shrink_from_top = 2130968586;
        public static final int gd_shrink_from_topleft_to_bottomright = 2130968587;
        public static final int gd_shrink_from_topright_to_bottomleft = 2130968588;
    }
    public static final class attr {
        public static final int gdQuickActionBarItemStyle = 2130771969;
        public static final int gdQuickActionBarStyle = 2130771968;
        public static final int gdQuickActionGridItemStyle = 2130771971;
        public static final int gdQuickActionGridStyle = 2130771970;
    }
    public static final class dimen {
        public static final int gd_arrow_offset = 2131296256;
    }
    public static final class drawable {
        public static final int gd_quick_action_arrow_up = 2130837545;
        public static final int gd_quick_action_bar_arrow_down = 2130837546;
        public static final int gd_quick_action_bar_background = 2130837547;
        public static final int gd_quick_action_bar_bottom_frame = 2130837548;
        public static final int gd_quick_action_bar_grip_left = 2130837549;
        public static final int gd_quick_action_bar_grip_right = 2130837550;
        public static final int gd_quick_action_bar_item = 2130837551;
        public static final int gd_quick_action_bar_item_normal = 2130837552;
        public static final int gd_quick_action_bar_item_pressed = 2130837553;
        public static final int gd_quick_action_bar_item_selected = 2130837554;
        public static final int gd_quick_action_grid_arrow_down = 2130837555;
        public static final int gd_quick_action_grid_bg = 2130837556;
        public static final int gd_quick_action_grid_bottom_frame = 2130837557;
        public static final int gd_quick_action_grid_selector = 2130837558;
        public static final int gd_quick_action_grid_selector_focused = 2130837559;
        public static final int gd_quick_action_grid_selector_pressed = 2130837560;
        public static final int gd_quick_action_top_frame = 2130837561;
    }
    public static final class id {
        public static final int gd_action_bar = 2131361794;
        public static final int gd_action_bar_content_view = 2131361796;
        public static final int gd_action_bar_host = 2131361795;
        public static final int gd_segmented_bar = 2131361792;
        public static final int gd_segmented_content_view = 2131361793;
        public static final int gdi_arrow_down = 2131361880;
        public static final int gdi_arrow_up = 2131361875;
        public static final int gdi_footer = 2131361879;
        public static final int gdi_grid = 2131361881;
        public static final int gdi_header = 2131361874;
        public static final int gdi_quick_action_items = 2131361878;
        public static final int gdi_rack = 2131361877;
        public static final int gdi_scroll = 2131361876;
    }
    public static final class layout {
        public static final int gd_quick_action_bar = 2130903059;
        public static final int gd_quick_action_bar_item = 2130903060;
        public static final int gd_quick_action_grid = 2130903061;
        public static final int gd_quick_action_grid_item = 2130903062;
    }
    public static final class style {
        public static final int GreenDroid = 2131427328;
        public static final int GreenDroid_Animation = 2131427336;
        public static final int GreenDroid_Animation_PopDown = 2131427337;
        public static final int GreenDroid_Animation_PopDown_Center = 2131427340;
        public static final int GreenDroid_Animation_PopDown_Left = 2131427338;
        public static final int GreenDroid_Animation_PopDown_Right = 2131427339;
        public static final int GreenDroid_Animation_PopUp = 2131427341;
        public static final int GreenDroid_Animation_PopUp_Center = 2131427344;
        public static final int GreenDroid_Animation_PopUp_Left = 2131427342;
        public static final int GreenDroid_Animation_PopUp_Right = 2131427343;
        public static final int GreenDroid_Widget = 2131427329;
        public static final int GreenDroid_Widget_QuickAction = 2131427330;
        public static final int GreenDroid_Widget_QuickAction_Bar = 2131427331;
        public static final int GreenDroid_Widget_QuickAction_Bar_Item = 2131427334;
        public static final int GreenDroid_Widget_QuickAction_Grid = 2131427332;
        public static final int GreenDroid_Widget_QuickAction_Grid_Item = 2131427335;
        public static final int GreenDroid_Widget_QuickAction_Item = 2131427333;
        public static final int Theme_GreenDroid = 2131427345;
        public static final int Theme_GreenDroid_NoTitleBar = 2131427346;
    }
}
