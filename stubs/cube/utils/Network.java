// Stand-in for the SDK engine's network helper, over ConnectivityManager and NetworkInterface.
package cube.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class Network {

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null != manager ? manager.getActiveNetworkInfo() : null;
        return null != info && info.isConnected();
    }

    /** The first address of an interface that is up, not the loopback unless it is the only one. */
    public static String getIPAddress(boolean useIPv4) {
        String loopback = null;
        try {
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!face.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(face.getInetAddresses())) {
                    if (useIPv4 != (address instanceof Inet4Address)) {
                        continue;
                    }
                    String text = address.getHostAddress();
                    if (!address.isLoopbackAddress()) {
                        return text;
                    }
                    loopback = text;
                }
            }
        } catch (SocketException e) {
            return loopback;
        }
        return loopback;
    }
}
