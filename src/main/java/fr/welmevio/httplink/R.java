package fr.welmevio.httplink;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f0200ce;
    }
    public static final class raw {
        public static final int wf_is_4_2_5_app1=0x7f070008;
        public static final int wf_is_4_2_5_app2=0x7f070009;
        public static final int wf_is_912_4_2_5_app1=0x7f07000a;
        public static final int wf_is_912_4_2_5_app2=0x7f07000b;
        public static final int wf_mb_4_2_6_eu_app1=0x7f07000c;
        public static final int wf_mb_4_2_6_eu_app2=0x7f07000d;
        public static final int wf_mb_4_2_6_us_app1=0x7f07000e;
        public static final int wf_mb_4_2_6_us_app2=0x7f07000f;
        public static final int wf_ol_4_2_5_app1=0x7f070010;
        public static final int wf_ol_4_2_5_app2=0x7f070011;
        public static final int wfw_rel_2_5_9=0x7f070012;
    }
    public static final class string {
        public static final int app_name=0x7f0801d8;
        public static final int user_agent=0x7f0801ec;
    }
}
