/*
 * STAND-IN for the game's server, on this machine (the app's base_url setting points at it). It serves the
 * sound file list and tiny silent sound files it makes itself, the product list, the shop callback, the top and
 * buy-finish pages, a session cookie and the player's X-Open-Social-Id.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import fi.iki.elonen.NanoHTTPD;

public class GameServer extends NanoHTTPD {
    private static final String[] SOUNDS = {"bgm_battle.wav", "voice_hello.wav"};
    // sku -> price id of the game's shop
    private static final Map<String, String> PRODUCTS = new LinkedHashMap<>();

    static {
        PRODUCTS.put("gem_100", "1");
        PRODUCTS.put("gem_500", "2");
        PRODUCTS.put("gem_1200", "3");
    }

    private final String socialId = String.valueOf(100000000 + new Random().nextInt(900000000));

    public GameServer(String host, int port) {
        super(host, port);
    }

    public String getSocialId() {
        return socialId;
    }

    // A silent 16-bit mono WAV of 0.1 s
    private static byte[] silentWav() {
        int samples = 800;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        return wav.array();
    }

    private static Response text(String mime, String body) {
        return newFixedLengthResponse(Response.Status.OK, mime, body);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Response response;
        if (uri.equals("/game/manageapi/soundlist")) {
            response = text("application/json", new JSONArray(Arrays.asList(SOUNDS)).toString());
        } else if (uri.startsWith("/sound/") && Arrays.asList(SOUNDS).contains(uri.substring(7))) {
            byte[] wav = silentWav();
            response = newFixedLengthResponse(Response.Status.OK, "audio/wav", new ByteArrayInputStream(wav), wav.length);
        } else if (uri.equals("/game/manageapi/productlist")) {
            response = text("application/json", new JSONObject(PRODUCTS).toString());
        } else if (uri.equals("/game/shop/callback") && session.getMethod() == Method.POST) {
            response = text("text/plain", "");
            response.addHeader("Status", shopCallback(session) ? "200" : "400");
        } else if (uri.equals("/game/top/index")) {
            response = text("text/html", "<html><body><h1>Top</h1></body></html>");
        } else if (uri.equals("/game/shop/buyfinish")) {
            response = text("text/html", "<html><body><h1>Thank you for your purchase</h1></body></html>");
        } else {
            response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
        }
        if (session.getCookies().read("SESSION") == null) {
            response.addHeader("Set-Cookie", "SESSION=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/; HttpOnly");
        }
        response.addHeader("X-Open-Social-Id", socialId);
        return response;
    }

    // Accepts a well-formed receipt of a listed product whose payload is that payment's (payment id + the
    // social id's last five digits).
    private boolean shopCallback(IHTTPSession session) {
        try {
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            Map<String, List<String>> params = files.containsKey("postData")
                    ? decodeParameters(files.get("postData")) : session.getParameters();
            String paymentId = params.get("paymentId").get(0);
            JSONObject receipt = new JSONObject(new String(Base64.getUrlDecoder().decode(params.get("receipt").get(0).trim()),
                    StandardCharsets.UTF_8));
            return PRODUCTS.containsKey(receipt.getString("productId"))
                    && receipt.getString("purchaseToken").length() > 0
                    && receipt.getString("developerPayload").equals(paymentId + socialId.substring(socialId.length() - 5));
        } catch (IOException | ResponseException | JSONException | IllegalArgumentException | NullPointerException e) {
            return false;
        }
    }
}
