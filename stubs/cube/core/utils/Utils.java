// Stand-in for the SDK engine's utilities: finds an app asset by name.
package cube.core.utils;

import android.content.Context;

import java.io.IOException;

public class Utils {

    /** The asset's name when the app holds one named name, or null. */
    public static String findAssetsFile(Context context, String name) {
        try {
            String[] assets = context.getAssets().list("");
            if (assets != null) {
                for (String asset : assets) {
                    if (asset.equals(name)) {
                        return asset;
                    }
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }
}
