/*
 * Holds the client version and a single-quoted, JSON-like user-agent string that embeds that
 * version and the Android release read from Build.
 */
package com.intel.webrtc.base;

import android.os.Build;

/**
 *  Woogeen Constants
 *
 */
public class WoogeenConst {
    public final static String CLIENT_VERSION = "3.5";
    public final static String userAgent = "{" +
            "'runtime':{'name':'webrtc','version':'60'}," +
            "'sdk':{'type':'Android','version':" + WoogeenConst.CLIENT_VERSION + "}," +
            "'os':{'name':'Android', 'version':" + Build.VERSION.RELEASE + "}" +
            "}";
}
