package com.draleto.atlantisFree;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int transparent=0x7f040000;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int icon=0x7f020001;
    }
    public static final class id {
        public static final int CancelButton=0x7f060005;
        public static final int EMailField=0x7f060002;
        public static final int EMailLabel=0x7f060001;
        public static final int SignupButtonGroup=0x7f060003;
        public static final int SignupDialog=0x7f060000;
        public static final int SubscribeButton=0x7f060004;
    }
    public static final class layout {
        public static final int dialog=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int mc_api_key=0x7f050001;
        public static final int mc_dialog_title=0x7f050003;
        public static final int mc_dialog_uploading_desc=0x7f050005;
        public static final int mc_dialog_uploading_title=0x7f050004;
        public static final int mc_list_id=0x7f050002;
    }
}
