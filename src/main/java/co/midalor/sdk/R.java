package co.midalor.sdk;

/** Application resource ID manifest.
 */
public final class R {

    public static final class drawable {

    	public static final int ic_launcher =
                    0x7f0800b3;
    };
        
    public static final class id {
        
        public static final int css_attribute =
                    0x7f090071;
        
        public static final int scene_fragment_content =
                0x7f0900fb;
    };
    
    public static final class string {
        
        public static final int app_name = 
                    0x7f0f0021;
        
        public static final int error_no_network_dialog_message =
                    0x7f0f0081;
        
        public static final int downloading_new_skin_for_application =
                    0x7f0f007c;
    };
    
    public static final class style {
        
        public static final int AppBaseTheme =
                    0x7f100006;
        
        public static final int AppTheme =
                    0x7f100007;
        
        public static final int GGTheme =
                    0x7f1000b0;
    };
}
