// Stand-in for the JPush client SDK's JPushInterface: no push service here, so nothing registers and the registration id stays "".
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    /** The real SDK also returns "" until the device has registered. */
    public static String getRegistrationID(Context context) {
        return "";
    }
}
