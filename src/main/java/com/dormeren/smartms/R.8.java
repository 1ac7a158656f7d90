package com.dormeren.smartms;

// Declares the attr, array and anim resource-id holder classes, which hold
// constant ids for those resource kinds.
public final class R {

    public static final class attr {
        public static final int borderDrawable=0x7f010002;
        public static final int border_color=0x7f010026;
        public static final int border_width=0x7f010025;
        public static final int cameraBearing=0x7f01000e;
        public static final int cameraTargetLat=0x7f01000f;
        public static final int cameraTargetLng=0x7f010010;
        public static final int cameraTilt=0x7f010011;
        public static final int cameraZoom=0x7f010012;
        public static final int circleColor=0x7f010022;
        public static final int circleCrop=0x7f01000c;
        public static final int content=0x7f01001d;
        public static final int corner_radius=0x7f010024;
        public static final int customFont=0x7f010000;
        public static final int desaturateOnPress=0x7f010003;
        public static final int dividerColor=0x7f010032;
        public static final int dividerDrawable=0x7f010035;
        public static final int dividerMarginBottom=0x7f010034;
        public static final int dividerMarginTop=0x7f010033;
        public static final int drawCircle=0x7f010023;
        public static final int fadeOutDelay=0x7f01002b;
        public static final int fadeOutDuration=0x7f01002c;
        public static final int imageAspectRatio=0x7f01000b;
        public static final int imageAspectRatioAdjust=0x7f01000a;
        public static final int image_circle_border_color=0x7f010005;
        public static final int image_circle_border_width=0x7f010004;
        public static final int indicatorColor=0x7f010006;
        public static final int isCircular=0x7f01001e;
        public static final int isShadowPresent=0x7f010021;
        public static final int lineColor=0x7f01002e;
        public static final int lineColorSelected=0x7f01002f;
        public static final int lineHeight=0x7f010030;
        public static final int lineHeightSelected=0x7f010031;
        public static final int liteMode=0x7f010013;
        public static final int mLeftResourceText=0x7f010029;
        public static final int mRightResourceText=0x7f01002a;
        public static final int mapType=0x7f01000d;
        public static final int margin=0x7f010020;
        public static final int maskDrawable=0x7f010001;
        public static final int mutate_background=0x7f010027;
        public static final int outsideOffset=0x7f010036;
        public static final int oval=0x7f010028;
        public static final int radius=0x7f01001f;
        public static final int scrollBarPanel=0x7f010007;
        public static final int scrollBarPanelInAnimation=0x7f010008;
        public static final int scrollBarPanelOutAnimation=0x7f010009;
        public static final int textColorSelected=0x7f01002d;
        public static final int uiCompass=0x7f010014;
        public static final int uiMapToolbar=0x7f01001c;
        public static final int uiRotateGestures=0x7f010015;
        public static final int uiScrollGestures=0x7f010016;
        public static final int uiTiltGestures=0x7f010017;
        public static final int uiZoomControls=0x7f010018;
        public static final int uiZoomGestures=0x7f010019;
        public static final int useViewLifecycle=0x7f01001a;
        public static final int zOrderOnTop=0x7f01001b;
    }

    public static final class array {
        public static final int check_character=0x7f090007;
        public static final int domain_extensions=0x7f090008;
        public static final int emoticon_1=0x7f090009;
        public static final int emoticon_10=0x7f09000a;
        public static final int emoticon_11=0x7f09000b;
        public static final int emoticon_12=0x7f09000c;
        public static final int emoticon_13=0x7f09000d;
        public static final int emoticon_14=0x7f09000e;
        public static final int emoticon_15=0x7f09000f;
        public static final int emoticon_16=0x7f090010;
        public static final int emoticon_17=0x7f090011;
        public static final int emoticon_18=0x7f090012;
        public static final int emoticon_19=0x7f090013;
        public static final int emoticon_2=0x7f090014;
        public static final int emoticon_20=0x7f090015;
        public static final int emoticon_21=0x7f090016;
        public static final int emoticon_22=0x7f090017;
        public static final int emoticon_23=0x7f090018;
        public static final int emoticon_3=0x7f090019;
        public static final int emoticon_4=0x7f09001a;
        public static final int emoticon_5=0x7f09001b;
        public static final int emoticon_6=0x7f09001c;
        public static final int emoticon_7=0x7f09001d;
        public static final int emoticon_8=0x7f09001e;
        public static final int emoticon_9=0x7f09001f;
        public static final int message_text_size_list=0x7f090000;
        public static final int setting_attachement_message_ip=0x7f090001;
        public static final int setting_availability_options=0x7f090002;
        public static final int setting_lock=0x7f090003;
        public static final int setting_lock_item=0x7f090004;
        public static final int setting_number_maximum_text=0x7f090005;
        public static final int setting_storage_auto_deletion_options=0x7f090006;
    }

    public static final class anim {
        public static final int activity_close_enter=0x7f040000;
        public static final int activity_close_exit=0x7f040001;
        public static final int activity_open_enter=0x7f040002;
        public static final int activity_open_exit=0x7f040003;
        public static final int anim_slide_in_right=0x7f040004;
        public static final int anim_slide_out_left=0x7f040005;
        public static final int decelerate_quint=0x7f040006;
        public static final int fade_in=0x7f040007;
        public static final int menu_enter=0x7f040008;
        public static final int menu_exit=0x7f040009;
        public static final int rotate=0x7f04000a;
        public static final int slide_down=0x7f04000b;
        public static final int slide_in_left=0x7f04000c;
        public static final int slide_in_right=0x7f04000d;
        public static final int slide_out_left=0x7f04000e;
        public static final int slide_out_right=0x7f04000f;
        public static final int slide_up=0x7f040010;
    }
}
