/*
 * Stand-in for Tor and for the peer with its device, which cannot be had on this machine.
 * It is not part of the app.
 *
 *   java stubs/OnionPeer.java SOCKS_PORT ONION_ADDRESS DEVICE_NAME BATTERY_LEVEL
 *
 * Tor: a SOCKS5 port on 127.0.0.1 that lets a CONNECT to ONION_ADDRESS.onion through and
 * answers any other address with "host unreachable".
 * The peer: it accepts the first line (who connects), then answers one line per request:
 * "name", "battery", "level", and "level N", which sets the device's level (0 at the start).
 * It prints who connected, who left and each level set.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class OnionPeer {
    private static String onionHost;
    private static String deviceName;
    private static String batteryLevel;
    private static volatile int level = 0;

    public static void main(String[] args) throws IOException {
        onionHost = args[1] + ".onion";
        deviceName = args[2];
        batteryLevel = args[3];
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("SOCKS5 port " + server.getLocalPort() + " for " + onionHost);
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        }
    }

    private static void serve(Socket client) {
        try (Socket socket = client) {
            if (socks(socket)) {
                peer(socket);
            }
        } catch (IOException e) {
            // the client left
        }
    }

    /** The SOCKS5 side: no authentication, CONNECT only. True when the client is let through. */
    private static boolean socks(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        // Any version but 5 closes the connection here, while Tor's SOCKS port also accepts SOCKS4
        // and SOCKS4a.
        if (in.readUnsignedByte() != 5) {
            return false;
        }
        byte[] methods = new byte[in.readUnsignedByte()];
        in.readFully(methods);
        // Picks no authentication whatever the client offers, where a SOCKS5 server that supports
        // none of the offered methods replies with 255.
        out.write(new byte[] {5, 0});
        out.flush();
        byte[] request = new byte[4]; // version, command, reserved, address type
        in.readFully(request);
        String host;
        if (request[3] == 3) {
            byte[] name = new byte[in.readUnsignedByte()];
            in.readFully(name);
            host = new String(name, StandardCharsets.US_ASCII);
        } else {
            byte[] address = new byte[request[3] == 4 ? 16 : 4];
            in.readFully(address);
            host = InetAddress.getByAddress(address).getHostAddress();
        }
        // The requested port is read and ignored, while Tor connects to that port on the onion
        // service.
        in.readUnsignedShort(); // port
        int reply = request[1] != 1 ? 7 : host.equals(onionHost) ? 0 : 4; // 7: command not supported, 4: host unreachable
        out.write(new byte[] {5, (byte) reply, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
        return reply == 0;
    }

    /** The peer and its device, one line per request. */
    private static void peer(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        String who = in.readLine();
        if (who == null) {
            return;
        }
        System.out.println("connected: " + who);
        out.println("ok");
        for (String request = in.readLine(); request != null; request = in.readLine()) {
            if (request.equals("name")) {
                out.println(deviceName);
            } else if (request.equals("battery")) {
                out.println(batteryLevel);
            } else if (request.equals("level")) {
                out.println(level);
            } else if (request.matches("level [0-6]")) {
                level = Integer.parseInt(request.substring(6));
                System.out.println("level " + level);
                out.println(level);
            } else {
                out.println("unknown request: " + request);
            }
        }
        System.out.println("left: " + who);
    }
}
