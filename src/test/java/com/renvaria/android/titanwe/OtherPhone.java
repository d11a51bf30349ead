package com.renvaria.android.titanwe;

import static org.junit.Assert.assertEquals;

import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.server.StandInServer;

/** Requests that another user's phone sends to the stand-in server, as that user, and its SMS. */
public final class OtherPhone {

    private final StandInServer server;
    private final long userId;

    public OtherPhone(StandInServer server, long userId) {
        this.server = server;
        this.userId = userId;
    }

    /** Sends the request (json may be null, header may be null) and returns the answer's body. */
    public String call(String method, String path, String json, String... header) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("x-clove-user-id", String.valueOf(userId));
        if (header.length == 2) {
            c.setRequestProperty(header[0], header[1]);
        }
        if (json != null) {
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** An SMS-DELIVER PDU (GSM 7-bit) from the given number, as the radio hands it to the app. */
    public static byte[] smsPdu(String from, String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        pdu.write(new byte[]{0x00, 0x04, (byte) digits.length(), (byte) 0x91});
        String bcd = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < bcd.length(); i += 2) {
            pdu.write(Integer.parseInt("" + bcd.charAt(i + 1) + bcd.charAt(i), 16));
        }
        pdu.write(new byte[]{0x00, 0x00, 0x52, 0x10, 0x71, 0x11, 0x31, 0x00, 0x00});
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(text));
        return pdu.toByteArray();
    }
}
