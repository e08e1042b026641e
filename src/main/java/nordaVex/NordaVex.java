package nordaVex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * The app's core: its onion identity and its conversation with a peer.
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

    private static final String BASE32 = "abcdefghijklmnopqrstuvwxyz234567";

    private static void _init() {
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

    public static native void odClientConnect(String data, String data2) throws Exception;

    public static native void odClientDisconnect();

    public static native String getDeviceName();

    public static native String getBatteryLevel();

    /**
     * Returns a long; RemoteActivity narrows it to int before turning it into a label.
     */
    public static native long getVibeLevel();

    public static native void setVibeLevel(long level);

    public static native void echoBot(String privateKey);

    public static native boolean testNet() throws Exception;

}
