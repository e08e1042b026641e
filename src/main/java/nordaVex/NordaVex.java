package nordaVex;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * The app's core: its onion identity and its line-based conversation with a peer, reached as
 * an onion service through Tor's SOCKS5 port.
 */
public abstract class NordaVex {
    static {
        _init();
    }

    private NordaVex() {} // uninstantiable

    // touch is used to initialize this package.
    // Calling touch explicitly is useful when the only reference
    // is from function arguments, for example.
    public static void touch() {}

    /** The onion port that peers, and this app's echo bot, serve on. */
    private static final int ONION_PORT = 9878;
    private static final String BASE32 = "abcdefghijklmnopqrstuvwxyz234567";

    private static String socksHost;
    private static int socksPort;
    private static int echoBotPort;

    private static Socket peer;
    private static BufferedReader fromPeer;
    private static PrintWriter toPeer;

    /** Reads the settings: Tor's SOCKS port, and the local port Tor forwards the onion port to. */
    private static void _init() {
        socksHost = System.getProperty("nordaVex.socksHost", "127.0.0.1");
        socksPort = Integer.getInteger("nordaVex.socksPort", 9050);
        echoBotPort = Integer.getInteger("nordaVex.echoBotPort", ONION_PORT);
    }

    /** A new RSA 1024-bit key: base64 of its PKCS#8 encoding. */
    public static String generatePrivateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
    }

    /**
     * The key's onion address: base32 of the first 10 bytes of the SHA-1 of its public key's
     * DER (PKCS#1) encoding.
     */
    public static String getOnionAddress(String privateKey) {
        byte[] digest;
        try {
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
            ByteArrayOutputStream publicKey = new ByteArrayOutputStream();
            publicKey.write(der(0x02, key.getModulus().toByteArray()));
            publicKey.write(der(0x02, key.getPublicExponent().toByteArray()));
            digest = MessageDigest.getInstance("SHA-1").digest(der(0x30, publicKey.toByteArray()));
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalArgumentException("not a private key: " + e, e);
        }
        StringBuilder address = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < 10; i++) {
            buffer = (buffer << 8) | (digest[i] & 0xff);
            for (bits += 8; bits >= 5; bits -= 5) {
                address.append(BASE32.charAt((buffer >> (bits - 5)) & 31));
            }
        }
        return address.toString();
    }

    /** One DER element: its tag, its length, then its content. */
    private static byte[] der(int tag, byte[] content) {
        ByteArrayOutputStream element = new ByteArrayOutputStream();
        element.write(tag);
        if (content.length >= 0x80) {
            byte[] length = BigInteger.valueOf(content.length).toByteArray();
            int start = length[0] == 0 ? 1 : 0;
            element.write(0x80 | (length.length - start));
            element.write(length, start, length.length - start);
        } else {
            element.write(content.length);
        }
        element.write(content, 0, content.length);
        return element.toByteArray();
    }

    /**
     * Connects to the peer at address (16 characters, without ".onion") and introduces this
     * app by its own onion address; the peer answers "ok", or the reason it refuses.
     */
    public static void odClientConnect(String privateKey, String address) throws Exception {
        odClientDisconnect();
        Socket socket = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(socksHost, socksPort)));
        try {
            socket.connect(InetSocketAddress.createUnresolved(address + ".onion", ONION_PORT));
            BufferedReader in = reader(socket);
            PrintWriter out = writer(socket);
            out.println(getOnionAddress(privateKey));
            String answer = in.readLine();
            if (!"ok".equals(answer)) {
                throw new Exception(answer == null ? "the peer closed the connection" : answer);
            }
            peer = socket;
            fromPeer = in;
            toPeer = out;
        } catch (Exception e) {
            socket.close();
            throw e;
        }
    }

    private static BufferedReader reader(Socket socket) throws IOException {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    private static PrintWriter writer(Socket socket) throws IOException {
        return new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
    }

    public static void odClientDisconnect() {
        if (peer == null) {
            return;
        }
        try {
            peer.close();
        } catch (IOException e) {
            // closed either way
        }
        peer = null;
        fromPeer = null;
        toPeer = null;
    }

    /** Sends one request line to the connected peer and returns its one-line answer. */
    private static synchronized String request(String line) {
        toPeer.println(line);
        try {
            String answer = fromPeer.readLine();
            if (answer == null) {
                throw new IOException("the peer closed the connection");
            }
            return answer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getDeviceName() {
        return request("name");
    }

    public static String getBatteryLevel() {
        return request("battery");
    }

    /**
     * Returns a long; RemoteActivity narrows it to int before turning it into a label.
     */
    public static long getVibeLevel() {
        return Long.parseLong(request("level"));
    }

    public static void setVibeLevel(long level) {
        request("level " + level);
    }

    /**
     * Runs this app as a bot under privateKey's identity: Tor publishes its onion service and
     * forwards the onion port to echoBotPort here. Each peer's first line is answered with
     * "ok", then every line it sends comes straight back. Serves until the process ends.
     */
    public static void echoBot(String privateKey) {
        try (ServerSocket server = new ServerSocket(echoBotPort)) {
            while (true) {
                Socket client = server.accept();
                new Thread(() -> echo(client)).start();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void echo(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = reader(socket);
            PrintWriter out = writer(socket);
            if (in.readLine() == null) {
                return;
            }
            out.println("ok");
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                out.println(line);
            }
        } catch (IOException e) {
            // the peer left
        }
    }

    /** True when Tor's SOCKS port answers a SOCKS5 greeting. */
    public static boolean testNet() throws Exception {
        try (Socket socket = new Socket(socksHost, socksPort)) {
            OutputStream out = socket.getOutputStream();
            out.write(new byte[] {5, 1, 0}); // version 5, one method: no authentication
            out.flush();
            return socket.getInputStream().read() == 5;
        }
    }

}
