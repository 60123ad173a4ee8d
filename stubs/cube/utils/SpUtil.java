// Stand-in for the SDK engine's settings store, in SharedPreferences.
package cube.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cube.service.CubeEngine;

public class SpUtil {

    private static SharedPreferences prefs() {
        return CubeEngine.getInstance().getContext().getSharedPreferences("cube", Context.MODE_PRIVATE);
    }

    private static String get(String key) {
        return prefs().getString(key, null);
    }

    private static void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static String getCertKeyPath() {
        return get("certKeyPath");
    }

    public static void setCertKeyPath(String path) {
        put("certKeyPath", path);
    }

    public static String getCertCrtPath() {
        return get("certCrtPath");
    }

    public static void setCertCrtPath(String path) {
        put("certCrtPath", path);
    }

    /** A certificate is stored when both of its paths are. */
    public static boolean hasCert() {
        return !TextUtils.isEmpty(getCertKeyPath()) && !TextUtils.isEmpty(getCertCrtPath());
    }

    public static boolean isSupportSip() {
        return prefs().getBoolean("supportSip", false);
    }

    public static void setSupportSip(boolean support) {
        prefs().edit().putBoolean("supportSip", support).apply();
    }

    /** The call's ICE servers as a JSON array. */
    public static String getICEServer() {
        return get("iceServer");
    }

    public static String getICEServerToString() {
        String servers = getICEServer();
        return TextUtils.isEmpty(servers) ? "[]" : servers;
    }

    /** The ICE servers the peer sent, as a JSON array. */
    public static String getOtherICEServer() {
        return get("otherIceServer");
    }

    public static void setOtherICEServer(String servers) {
        put("otherIceServer", servers);
    }

    public static void clearOtherICEServer() {
        prefs().edit().remove("otherIceServer").apply();
    }
}
