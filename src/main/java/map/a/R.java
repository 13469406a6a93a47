package map.a;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int androidmarker=0x7f020000;
        public static final int close=0x7f020001;
        public static final int facebook_icon=0x7f020002;
        public static final int favicon=0x7f020003;
        public static final int icon=0x7f020004;
        public static final int icon2=0x7f020005;
        public static final int pin_blue=0x7f020006;
        public static final int pin_green=0x7f020007;
        public static final int pin_green3=0x7f020008;
        public static final int pin_red=0x7f020009;
        public static final int push_pin=0x7f02000a;
    }
    public static final class id {
        public static final int cancelButton=0x7f05001b;
        public static final int descriptionDisplay=0x7f050005;
        public static final int descriptionEditText=0x7f050011;
        public static final int descriptionTextView=0x7f050010;
        public static final int fifthLine=0x7f050019;
        public static final int firstLine=0x7f05000c;
        public static final int fixedButton=0x7f050007;
        public static final int fixedDisplay=0x7f050002;
        public static final int fourthLine=0x7f050014;
        public static final int imageDisplay=0x7f050008;
        public static final int imageView=0x7f05001d;
        public static final int importantButton=0x7f050006;
        public static final int mapView=0x7f050009;
        public static final int newProblemBtn=0x7f05000a;
        public static final int radio0=0x7f050016;
        public static final int radio1=0x7f050017;
        public static final int radio2=0x7f050018;
        public static final int radioGroup1=0x7f050015;
        public static final int refresh=0x7f05000b;
        public static final int reportDateDisplay=0x7f050001;
        public static final int secondLine=0x7f05000f;
        public static final int sendButton=0x7f05001a;
        public static final int sixthLine=0x7f05001c;
        public static final int thirdLine=0x7f050012;
        public static final int titleDisplay=0x7f050000;
        public static final int titleEditText=0x7f05000e;
        public static final int titleTextView=0x7f05000d;
        public static final int typeDisplay=0x7f050003;
        public static final int typeTextView=0x7f050013;
        public static final int votesDisplay=0x7f050004;
    }
    public static final class layout {
        public static final int display_problem=0x7f030000;
        public static final int main=0x7f030001;
        public static final int submit_form=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}
