/*
 * Holds int constants that name animation resources, one public static final field per animation,
 * for code that refers to an animation by number rather than by name.
 */
package app.core;

/**
 * The class only carries constants: it is final and declares no methods, so nothing here runs and
 * there is no state beyond the field values.
 */
public final class AnimResources {
    /**
     * Each value is a compile-time constant, so Java copies it into every class that reads it;
     * after a value changes, those callers must be recompiled or they keep the old number.
     */
    public static final int abc_fade_in = 0x7f010000;
    public static final int abc_fade_out = 0x7f010001;
    public static final int abc_grow_fade_in_from_bottom = 0x7f010002;
    public static final int abc_popup_enter = 0x7f010003;
    public static final int abc_popup_exit = 0x7f010004;
    public static final int abc_shrink_fade_out_from_bottom = 0x7f010005;
    public static final int abc_slide_in_bottom = 0x7f010006;
    public static final int abc_slide_in_top = 0x7f010007;
    public static final int abc_slide_out_bottom = 0x7f010008;
    public static final int abc_slide_out_top = 0x7f010009;
    public static final int abc_tooltip_enter = 0x7f01000a;
    public static final int abc_tooltip_exit = 0x7f01000b;
    /**
     * No two fields may share a value, since code that compares an id with == or switches on it
     * could then not tell the animations apart.
     */
    public static final int alpha = 0x7f01000c;
    public static final int bottom_slide_in = 0x7f01000d;
    public static final int bottom_slide_out = 0x7f01000e;
    public static final int btn_checkbox_to_checked_box_inner_merged_animation = 0x7f01000f;
    public static final int btn_checkbox_to_checked_box_outer_merged_animation = 0x7f010010;
    public static final int btn_checkbox_to_checked_icon_null_animation = 0x7f010011;
    public static final int btn_checkbox_to_unchecked_box_inner_merged_animation = 0x7f010012;
    public static final int btn_checkbox_to_unchecked_check_path_merged_animation = 0x7f010013;
    public static final int btn_checkbox_to_unchecked_icon_null_animation = 0x7f010014;
    public static final int btn_radio_to_off_mtrl_dot_group_animation = 0x7f010015;
    public static final int btn_radio_to_off_mtrl_ring_outer_animation = 0x7f010016;
    public static final int btn_radio_to_off_mtrl_ring_outer_path_animation = 0x7f010017;
    public static final int btn_radio_to_on_mtrl_dot_group_animation = 0x7f010018;
    public static final int btn_radio_to_on_mtrl_ring_outer_animation = 0x7f010019;
    public static final int btn_radio_to_on_mtrl_ring_outer_path_animation = 0x7f01001a;
    public static final int design_bottom_sheet_slide_in = 0x7f01001b;
    public static final int design_bottom_sheet_slide_out = 0x7f01001c;
    public static final int design_snackbar_in = 0x7f01001d;
    public static final int design_snackbar_out = 0x7f01001e;
    /**
     * The values rise with the field order but not always by one: after design_snackbar_out at
     * 0x7f01001e the next value, fade_in, is 0x7f010025, so no value can be worked out by counting
     * fields.
     */
    public static final int fade_in = 0x7f010025;
    public static final int fade_out = 0x7f010026;
    public static final int grow_from_bottomleft_to_topright = 0x7f010029;
    public static final int grow_from_bottomright_to_topleft = 0x7f01002a;
    public static final int grow_from_left = 0x7f01002b;
    public static final int grow_from_topleft_to_bottomright = 0x7f01002c;
    public static final int grow_from_topright_to_bottomleft = 0x7f01002d;
    public static final int left_side_out = 0x7f01002e;
    public static final int right_slide_in = 0x7f01002f;
    public static final int right_slide_out = 0x7f010030;
    public static final int shrink_from_bottomleft_to_topright = 0x7f010031;
    public static final int shrink_from_bottomright_to_topleft = 0x7f010032;
    public static final int shrink_from_right = 0x7f010033;
    public static final int shrink_from_topleft_to_bottomright = 0x7f010034;
    public static final int shrink_from_topright_to_bottomleft = 0x7f010035;
    public static final int top_slide_in = 0x7f010036;
    public static final int top_slide_out = 0x7f010037;

}
