package com.ucweb.db.xlib;

public final class R {
    public static final class anim {
        public static final int alpha_in = 2130968576;
        public static final int alpha_out = 2130968577;
    }

    public static final class attr {
        public static final int rcAutoTextChange = 2130771984;
        public static final int rcBackgroundColor = 2130771977;
        public static final int rcBackgroundPadding = 2130771969;
        public static final int rcBackgroundRadius = 2130771970;
        public static final int rcHeaderColor = 2130771975;
        public static final int rcIconPadding = 2130771974;
        public static final int rcIconSize = 2130771973;
        public static final int rcIconSrc = 2130771972;
        public static final int rcMax = 2130771971;
        public static final int rcProgress = 2130771968;
        public static final int rcProgressColor = 2130771976;
        public static final int rcSecondaryProgress = 2130771985;
        public static final int rcSecondaryProgressColor = 2130771986;
        public static final int rcTextProgress = 2130771979;
        public static final int rcTextProgressColor = 2130771978;
        public static final int rcTextProgressPadding = 2130771983;
        public static final int rcTextProgressSize = 2130771981;
        public static final int rcTextProgressUnit = 2130771980;
        public static final int rcTextProgressWidth = 2130771982;
    }

    public static final class color {
        public static final int laucher_background = 2131099650;
        public static final int transparent_background = 2131099648;
        public static final int x3_laucher_background = 2131099649;
    }

    public static final class drawable {
        public static final int clip_progress = 2130837504;
        public static final int ic_launcher = 2130837505;
        public static final int init_bg = 2130837507;
        public static final int init_bg_2 = 2130837508;
        public static final int launcher_icon = 2130837509;
        public static final int loading_progress_bar = 2130837510;
        public static final int tip_title_icon = 2130837511;
        public static final int v3_btn_no = 2130837512;
        public static final int v3_btn_yes = 2130837513;
        public static final int v3_loading_blood_empty = 2130837514;
        public static final int v3_loading_blood_full = 2130837515;
        public static final int v3_loading_img = 2130837516;
        public static final int v3_tips_frame_3 = 2130837517;
    }

    public static final class id {
        public static final int bgImageView = 2131230720;
        public static final int dialogTextView = 2131230743;
        public static final int dialog_bg_image = 2131230741;
        public static final int imageView1 = 2131230727;
        public static final int imageView2 = 2131230733;
        public static final int launcher_dialog_percentage = 2131230736;
        public static final int launcher_dialog_progressBar = 2131230732;
        public static final int launcher_dialog_progressBg = 2131230731;
        public static final int launcher_dialog_state_msg_text_view = 2131230735;
        public static final int launcher_dialog_tip_text_view = 2131230734;
        public static final int leftBtnView = 2131230745;
        public static final int loading = 2131230721;
        public static final int localVersionMsg = 2131230725;
        public static final int netSpeedView = 2131230724;
        public static final int netVersionMsg = 2131230726;
        public static final int notificationIcon = 2131230737;
        public static final int notificationPercent = 2131230739;
        public static final int notificationProgress = 2131230740;
        public static final int notificationTitle = 2131230738;
        public static final int percentage = 2131230728;
        public static final int progressBar = 2131230723;
        public static final int progressBg = 2131230722;
        public static final int rightBtnView = 2131230744;
        public static final int state_msg_text_view = 2131230730;
        public static final int textView2 = 2131230742;
        public static final int tip_text_view = 2131230729;
    }

    public static final class layout {
        public static final int activity_init = 2130903040;
        public static final int db_dialog_layout = 2130903041;
        public static final int launcher_dialog_layout = 2130903042;
        public static final int notification_progressbar_layout = 2130903043;
        public static final int x3_dialog = 2130903044;
    }

    public static final class string {
        public static final int app_name = 2131034112;
        public static final int dialog_height_db = 2131034114;
        public static final int dialog_width_db = 2131034113;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131165184;
        public static final int AppTheme = 2131165185;
        public static final int ProgressBarHorizontal_color = 2131165190;
        public static final int InitDialog = 2131165188;
        public static final int LaucherDialog = 2131165187;
        public static final int WebViewDialog = 2131165189;
        public static final int XDialog = 2131165186;
    }

    public static final class styleable {
        public static final int[] RoundCornerProgress = {R.attr.rcProgress, R.attr.rcBackgroundPadding, R.attr.rcBackgroundRadius, R.attr.rcMax, R.attr.rcIconSrc, R.attr.rcIconSize, R.attr.rcIconPadding, R.attr.rcHeaderColor, R.attr.rcProgressColor, R.attr.rcBackgroundColor, R.attr.rcTextProgressColor, R.attr.rcTextProgress, R.attr.rcTextProgressUnit, R.attr.rcTextProgressSize, R.attr.rcTextProgressWidth, R.attr.rcTextProgressPadding, R.attr.rcAutoTextChange, R.attr.rcSecondaryProgress, R.attr.rcSecondaryProgressColor};
        public static final int RoundCornerProgress_rcAutoTextChange = 16;
        public static final int RoundCornerProgress_rcBackgroundColor = 9;
        public static final int RoundCornerProgress_rcBackgroundPadding = 1;
        public static final int RoundCornerProgress_rcBackgroundRadius = 2;
        public static final int RoundCornerProgress_rcHeaderColor = 7;
        public static final int RoundCornerProgress_rcIconPadding = 6;
        public static final int RoundCornerProgress_rcIconSize = 5;
        public static final int RoundCornerProgress_rcIconSrc = 4;
        public static final int RoundCornerProgress_rcMax = 3;
        public static final int RoundCornerProgress_rcProgress = 0;
        public static final int RoundCornerProgress_rcProgressColor = 8;
        public static final int RoundCornerProgress_rcSecondaryProgress = 17;
        public static final int RoundCornerProgress_rcSecondaryProgressColor = 18;
        public static final int RoundCornerProgress_rcTextProgress = 11;
        public static final int RoundCornerProgress_rcTextProgressColor = 10;
        public static final int RoundCornerProgress_rcTextProgressPadding = 15;
        public static final int RoundCornerProgress_rcTextProgressSize = 13;
        public static final int RoundCornerProgress_rcTextProgressUnit = 12;
        public static final int RoundCornerProgress_rcTextProgressWidth = 14;
    }
}
