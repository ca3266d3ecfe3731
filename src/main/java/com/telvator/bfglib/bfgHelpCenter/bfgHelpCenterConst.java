package com.telvator.bfglib.bfgHelpCenter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Constants of the help center.
 */
public class bfgHelpCenterConst {
    /**
     * How the first launch time is written into a support request.
     */
    public static final DateFormat BFG_INSTALL_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
}
