/*
 * Stand-in for the other device of a TV pairing (a signed-in phone, core/Pairing.kt), not part of
 * the app. It answers on the account site's host (AccountSite sends it every path under /phone) and
 * works on AccountSite's store in-process. Parameters come from the query or a form body:
 *   /phone?link=<playmore://pair?s=ID&k=KEY>&email=E&password=P
 *       does what a signed-in phone does on scanning the TV's code: opens the account E/P, seals
 *       {name, record, key, salt} for the TV's X25519 key and leaves it under ID for the pair op.
 *       s= and k= may be given instead of link.
 *   /phone/account?email=E&password=P[&url=U&type=m3u|xtream&user=X&pass=Y&name=N]
 *       creates the account sealed as core/Vault.kt does (or opens it if it exists) and adds the
 *       playlist, if one is given, to its "sources".
 *   /phone/show?email=E&password=P
 *       the account's decrypted content.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Inflater;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.generators.SCrypt;
import org.bouncycastle.math.ec.rfc7748.X25519;

public final class PhoneStandIn {
    static final byte[] MARKER = "PMV3".getBytes(StandardCharsets.US_ASCII);
    static final SecureRandom RANDOM = new SecureRandom();

    static void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = Stubs.query(ex);
        if ("POST".equals(ex.getRequestMethod())) p.putAll(Stubs.form(Stubs.body(ex)));
        String email = p.getOrDefault("email", ""), password = p.getOrDefault("password", "");
        if (email.isBlank() || password.isEmpty()) { AccountSite.error(ex, 400, "email et password attendus."); return; }
        try {
            switch (ex.getRequestURI().getPath()) {
                case "/phone", "/phone/pair" -> pair(ex, p, email, password);
                case "/phone/account" -> account(ex, p, email, password);
                case "/phone/show" -> {
                    Account a = open(email, password);
                    if (a == null) AccountSite.error(ex, 404, "Aucun compte avec ces identifiants.");
                    else Stubs.send(ex, 200, "application/json", a.content);
                }
                default -> Stubs.send(ex, 404, "text/plain", "not found");
            }
        } catch (GeneralSecurityException e) {
            AccountSite.error(ex, 403, "Compte illisible avec ce mot de passe : " + e);
        }
    }

    /** Answers the TV's offer: its reply box goes where Pairing.wait polls (Api.pair with the offer id). */
    private static void pair(HttpExchange ex, Map<String, String> p, String email, String password)
            throws IOException, GeneralSecurityException {
        String link = p.getOrDefault("link", "");
        Map<String, String> offer = Stubs.form(link.contains("?") ? link.substring(link.indexOf('?') + 1) : "");
        String id = offer.getOrDefault("s", p.get("s")), k = offer.getOrDefault("k", p.get("k"));
        byte[] tv;
        try { tv = Base64.getUrlDecoder().decode(String.valueOf(k).replaceAll("=+$", "")); }
        catch (IllegalArgumentException e) { tv = new byte[0]; }
        if (id == null || id.isEmpty() || tv.length != 32) { AccountSite.error(ex, 400, "Lien de jumelage invalide (s, k)."); return; }
        Account a = open(email, password);
        if (a == null) { AccountSite.error(ex, 404, "Aucun compte avec ces identifiants."); return; }
        String payload = "{\"name\":" + AccountSite.quote(normalize(email)) + ",\"record\":" + AccountSite.quote(a.record)
            + ",\"key\":\"" + Base64.getEncoder().encodeToString(a.key) + "\",\"salt\":\""
            + Base64.getEncoder().encodeToString(a.salt) + "\"}";
        AccountSite.putPair(id, sealPair(payload.getBytes(StandardCharsets.UTF_8), tv, id));
        Stubs.send(ex, 200, "application/json", "{\"ok\":true,\"id\":" + AccountSite.quote(id)
            + ",\"record\":" + AccountSite.quote(a.record) + "}");
    }

    /** Creates or opens the account and adds the given playlist, as the app's own account code does. */
    private static void account(HttpExchange ex, Map<String, String> p, String email, String password)
            throws IOException, GeneralSecurityException {
        Account a = open(email, password);
        boolean created = a == null;
        if (created) {
            byte[] salt = new byte[16];
            RANDOM.nextBytes(salt);
            a = new Account(recordName(email, password), scrypt(password, salt), salt, "{\"sources\":[]}");
        }
        String url = p.getOrDefault("url", "");
        String content = url.isEmpty() ? a.content : withSource(a.content, p.getOrDefault("name", "Playlist"),
            p.getOrDefault("type", "m3u"), url, p.getOrDefault("user", ""), p.getOrDefault("pass", ""));
        if (created || !content.equals(a.content)) AccountSite.put(a.record, seal(content, a.key, a.salt));
        Stubs.send(ex, created ? 201 : 200, "application/json", "{\"ok\":true,\"created\":" + created
            + ",\"record\":" + AccountSite.quote(a.record) + "}");
    }

    // Account sealing, as core/Vault.kt: [PMV3][scrypt salt 16][nonce 12][AES-256-GCM data + tag].

    record Account(String record, byte[] key, byte[] salt, String content) {}

    static String normalize(String s) {
        return s.strip().toLowerCase(Locale.ROOT);
    }

    static String recordName(String email, String password) throws GeneralSecurityException {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] seed = sha.digest(("playmore.id2|" + normalize(email)).getBytes(StandardCharsets.UTF_8));
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(new PBEKeySpec(password.toCharArray(), seed, 200_000, 256)).getEncoded();
        return "account2-" + HexFormat.of().formatHex(sha.digest(key));
    }

    static byte[] scrypt(String password, byte[] salt) {
        return SCrypt.generate(password.getBytes(StandardCharsets.UTF_8), salt, 32768, 8, 3, 32);
    }

    /** The account of this email and password, or null when the site has no such record. */
    static Account open(String email, String password) throws GeneralSecurityException {
        String record = recordName(email, password);
        byte[] blob = AccountSite.get(record);
        if (blob == null) return null;
        if (blob.length < 36 || !Arrays.equals(Arrays.copyOf(blob, 4), MARKER))
            throw new GeneralSecurityException("not a PMV3 box");
        byte[] salt = Arrays.copyOfRange(blob, 4, 20);
        byte[] key = scrypt(password, salt);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, blob, 20, 12));
        byte[] plain = c.doFinal(blob, 32, blob.length - 32);
        if (plain.length > 4 && new String(plain, 0, 4, StandardCharsets.ISO_8859_1).equals("PMZ1")) {
            Inflater inf = new Inflater(true);
            inf.setInput(plain, 4, plain.length - 4);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            try { while (!inf.finished()) { int n = inf.inflate(buf); if (n == 0 && inf.needsInput()) break; out.write(buf, 0, n); } }
            catch (java.util.zip.DataFormatException e) { throw new GeneralSecurityException(e); }
            plain = out.toByteArray();
        }
        return new Account(record, key, salt, new String(plain, StandardCharsets.UTF_8));
    }

    static byte[] seal(String content, byte[] key, byte[] salt) throws GeneralSecurityException {
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        return concat(MARKER, salt, nonce, c.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Adds a source entry the way Vault.withSource does (id = name-based UUID of "url|username",
     * upper case; createdAt in seconds since 2001-01-01), unless one with that id is already there.
     */
    static String withSource(String json, String name, String type, String url, String user, String pass) {
        String id = UUID.nameUUIDFromBytes((url + "|" + user).getBytes(StandardCharsets.UTF_8)).toString().toUpperCase(Locale.ROOT);
        if (json.contains("\"" + id + "\"")) return json;
        String entry = "{\"id\":\"" + id + "\",\"name\":" + AccountSite.quote(name) + ",\"type\":"
            + AccountSite.quote("xtream".equals(type) ? "xtream" : "m3u") + ",\"url\":" + AccountSite.quote(url)
            + ",\"username\":" + AccountSite.quote(user) + ",\"password\":" + AccountSite.quote(pass)
            + ",\"createdAt\":" + String.format(Locale.ROOT, "%.3f", System.currentTimeMillis() / 1000.0 - 978_307_200.0) + "}";
        int at = json.indexOf("\"sources\":[");
        if (at >= 0) {
            // Appended after the last entry: walk to the array's closing bracket, skipping strings.
            int start = at + "\"sources\":[".length(), depth = 1, i = start;
            for (boolean str = false; depth > 0; i++) {
                char c = json.charAt(i);
                if (str) { if (c == '\\') i++; else if (c == '"') str = false; }
                else if (c == '"') str = true;
                else if (c == '[' || c == '{') depth++;
                else if (c == ']' || c == '}') depth--;
            }
            int end = i - 1;
            json = json.substring(0, end) + (json.substring(start, end).isBlank() ? "" : ",") + entry + json.substring(end);
        } else {
            json = first("\"sources\":[" + entry + "]", json);
        }
        if (!json.contains("\"activeSourceId\"")) json = first("\"activeSourceId\":\"" + id + "\"", json);
        return json;
    }

    /** The object json with this member put first. */
    private static String first(String member, String json) {
        String rest = json.substring(json.indexOf('{') + 1).strip();
        return "{" + member + (rest.startsWith("}") ? "" : ",") + rest;
    }

    // Pairing reply, as core/Pairing.kt opens it: [phone X25519 public 32][nonce 12][AES-256-GCM + tag],
    // key = HMAC-SHA256(key = HMAC-SHA256(key = "playmore.pair", shared), id bytes || 0x01).

    static byte[] sealPair(byte[] payload, byte[] tvPublic, String id) throws GeneralSecurityException {
        byte[] mine = new byte[32], pub = new byte[32], shared = new byte[32];
        X25519.generatePrivateKey(RANDOM, mine);
        X25519.scalarMultBase(mine, 0, pub, 0);
        if (!X25519.calculateAgreement(mine, 0, tvPublic, 0, shared, 0))
            throw new GeneralSecurityException("bad TV key");
        byte[] key = hmac(hmac("playmore.pair".getBytes(StandardCharsets.UTF_8), shared),
            concat(id.getBytes(StandardCharsets.UTF_8), new byte[] {1}));
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        return concat(pub, nonce, c.doFinal(payload));
    }

    static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] b : parts) out.writeBytes(b);
        return out.toByteArray();
    }
}
