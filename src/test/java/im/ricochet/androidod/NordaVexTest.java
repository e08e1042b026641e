/*
 * Checks NordaVex's calls on the plain JVM without Robolectric: the onion address derived from a
 * fixed key, the echo bot's line protocol over a local socket, and testNet against the SOCKS port
 * of a StandIn process. The ports come from the system properties nordaVex.echoBotPort and
 * nordaVex.socksPort, which the build must set.
 */
package im.ricochet.androidod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;

import nordaVex.NordaVex;

import org.junit.Test;

public class NordaVexTest {

    @Test
    public void onionAddressIsBase32OfTheHashOfThePublicKey() {
        // openssl genrsa 1024; the address from openssl rsa -RSAPublicKey_out -outform DER
        String key = "MIICdyFMUGZLSwppjkeI3p3IQNCKHBCSUnMvhfUePtPUEgAYFTCYOTnNRVkX6GB9QI24IX7e3hUz4Cpm"
                + "/IHyTE3UsybnxusblsyjMqKsu4ZgAeXqte5qkxlJ3aAHoqGrCtr2rhfEAPc+mHQ1Ejv6EVqGvOUW4OFY"
                + "UUt1hiPRpZPZrlCXL3EF+fl9LXw+JUNnlDUh6OUr3Bl4A5WFzV8mMo98p3adOhCBEERCkDXnMtolzRW6"
                + "zwuTVAJqhb3pKPB5R+mR7k6OQ4WFYWQeUWT7ONIvnPeP71lI/TFO9yH1A4lF9KEvmgMnIS1aEqsMlowQ"
                + "zl+1md6lkM3i3TcvmaAlMcMZTkLTO/UxztUs6n5cIEbu9W2i6nMpH4ilmU9T/tcPjd7wU5T2Mk1+aRfZ"
                + "AQJBVSwt7ZfGEFDnjr9DNnRuXWgQujzcpu5EeLHD2Tj5OjkGiGr6/zwTL0XamTXOTdjiO3kx+6PJEl7P"
                + "8j+55vcwxscXLNQPPtRZ4wvlqz9FAF83e0DvJQMekPARFCv9/NmEXMSh2OW/6R/ia4vTiyNhbl/gDESj"
                + "VyFUjluj9hsxOmBNfBaCPlGjCruwPgJBJZLiONGgOo9jv61bf+vhUvUGATTDnubNQ7c7+iVT025nM/Sh"
                + "aJooeZew2dNdqkNHGqcs4KI56zTGOvHJqGLik1IJpgldzNgJlM+0CBdQo7kxeqsd7fX+IyFmCXDhMvsc"
                + "DncZ2Ft5Va7Ne8XN3SpYnlUgzi++qXWZTu9u6GFMPC3+eaykR/pZZKMB7OrlzR/qmewgY0LJrSHFWZGA"
                + "vVZebeRIsUSB3aR+LG1bahrxs8fihWGVdfcoko0XWKBUMhI=";
        assertEquals("7uw6n5ppm3pnf7xr", NordaVex.getOnionAddress(key));
    }

    @Test
    public void echoBotAnswersOkThenEchoesEachLine() throws Exception {
        String key = NordaVex.generatePrivateKey();
        // echoBot runs on its own thread and is never stopped; as a daemon it cannot keep the JVM
        // alive after the tests end.
        Thread bot = new Thread(() -> NordaVex.echoBot(key));
        bot.setDaemon(true);
        bot.start();
        Socket socket = null;
        // Retries until the bot listens: tries 0 to 100 make 101 attempts with 100 pauses of 50
        // ms, so after about 5 s the last ConnectException is rethrown.
        for (int tries = 0; socket == null; tries++) {
            try {
                socket = new Socket("127.0.0.1", Integer.getInteger("nordaVex.echoBotPort"));
            } catch (ConnectException notListeningYet) {
                if (tries == 100) {
                    throw notListeningYet;
                }
                Thread.sleep(50);
            }
        }
        try (Socket client = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            PrintWriter out = new PrintWriter(client.getOutputStream(), true);
            // The first line names who connects and must be the address of the key the bot was
            // started with; only then does the bot answer ok.
            out.println(NordaVex.getOnionAddress(key));
            assertEquals("ok", in.readLine());
            // Both lines go out before either is read, so the echoes must come back in the order
            // sent.
            out.println("hello");
            out.println("level 4");
            assertEquals("hello", in.readLine());
            assertEquals("level 4", in.readLine());
        }
    }

    @Test
    public void testNetAnswersOnlyWhileTheSocksPortDoes() throws Exception {
        try (StandIn standIn = new StandIn()) {
            // The StandIn constructor returns only once its SOCKS port is bound; after close() has
            // waited for the process to end, the port is gone and testNet throws.
            assertTrue(NordaVex.testNet());
        }
        assertThrows(ConnectException.class, NordaVex::testNet);
    }
}
