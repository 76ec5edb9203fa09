/*
 * Answers whether the device has a usable network link by scanning its interfaces; it does not
 * test that any host can be reached.
 */
package com.evritor.remixsoda;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when some network interface other than loopback is up.
     */
    static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface
                    : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure to list the interfaces is reported as no network.
            e.printStackTrace();
        }
        return false;
    }
}
