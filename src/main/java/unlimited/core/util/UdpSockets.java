/*
 * Opens a UDP socket already bound to the given address and port.
 */
package unlimited.core.util;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Opens UDP sockets.
 */
public class UdpSockets {

    /**
     * Opens a UDP socket bound to the port on the local address.
     */
    public static DatagramSocket open(int port, String address) throws IOException {
        // Port 0 lets the system pick a free port; the address is resolved as a host name or as a
        // literal.
        return new DatagramSocket(new InetSocketAddress(address, port));
    }
}
