// Stand-in for the SDK engine's emptiness helper.
package cube.utils;

import java.util.Collection;

public class EmptyUtil {

    public static boolean isNotEmpty(Collection<?> collection) {
        return null != collection && !collection.isEmpty();
    }
}
