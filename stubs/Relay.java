/*
 * Stand-in for the "add from a computer" relay, https://relay.example (core/Inbox.kt), not part of
 * the app. The device side (the app):
 *   POST /api/add.php?a=open  {"code":C,"pub":base64url X9.63 P-256 key} -> 201, or 409 if C is taken
 *   GET  /api/add.php?a=take&code=C -> 200 {"box":base64url} once, 404 when C is unknown or expired
 *        (ten minutes after open), else 202 (nothing yet; the app polls again)
 * The computer side: the page /add?c=C, a form where a person types an M3U link or an Xtream
 * server, user and password; the stand-in seals it for C and the device's key as
 * core/InboxCrypto.kt opens it. Scripts post the same form fields:
 *   POST /add?c=C  url=U [type=m3u|xtream name= username= password= epg=]  -> 200 "sent", 404, 400
 * Senders that seal themselves may use a=key&code=C ({"pub":...}) and POST a=put {"code":C,"box":...}.
 * Codes live in memory only.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Relay {
    static final long VALID_MS = 10 * 60 * 1000L;
    static final byte[] INFO = "playmore-add-v1".getBytes(StandardCharsets.UTF_8);

    /** One code opened by a device: its public key, when it was opened and the box waiting for it. */
    private static final class Slot {
        byte[] pub;
        long opened;
        String box;
    }

    private static final Map<String, Slot> SLOTS = new HashMap<>();

    static void register(Path data, Path work) {
        Stubs.host(Relay::handle, "relay.example");
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Stubs.query(ex);
        if (path.equals("/add") || path.equals("/add/")) { page(ex, q); return; }
        if (!path.equals("/api/add.php")) { Stubs.send(ex, 404, "text/plain", "not found"); return; }
        String a = q.getOrDefault("a", "");
        String json = "POST".equals(ex.getRequestMethod()) ? Stubs.body(ex) : "";
        switch (a) {
            case "open" -> {
                String code = AccountSite.field(json, "code");
                byte[] pub = decode(AccountSite.field(json, "pub"));
                if (code == null || !code.matches("[A-Z0-9]{4,16}") || pub == null || !validKey(pub)) {
                    AccountSite.error(ex, 400, "code ou clé invalide");
                    return;
                }
                synchronized (SLOTS) {
                    if (slot(code) != null) { AccountSite.error(ex, 409, "code déjà pris"); return; }
                    Slot s = new Slot();
                    s.pub = pub;
                    s.opened = System.currentTimeMillis();
                    SLOTS.put(code, s);
                }
                Stubs.send(ex, 201, "application/json", "{\"ok\":true}");
            }
            case "take" -> {
                String box;
                synchronized (SLOTS) {
                    Slot s = slot(q.getOrDefault("code", ""));
                    if (s == null) { AccountSite.error(ex, 404, "code inconnu ou expiré"); return; }
                    box = s.box;
                    if (box != null) SLOTS.remove(q.get("code"));
                }
                if (box == null) Stubs.send(ex, 202, "application/json", "{\"waiting\":true}");
                else Stubs.send(ex, 200, "application/json", "{\"box\":\"" + box + "\"}");
            }
            case "key" -> {
                Slot s = slot(q.getOrDefault("code", ""));
                if (s == null) AccountSite.error(ex, 404, "code inconnu ou expiré");
                else Stubs.send(ex, 200, "application/json", "{\"pub\":\"" + encode(s.pub) + "\"}");
            }
            case "put" -> {
                byte[] box = decode(AccountSite.field(json, "box"));
                if (box == null) { AccountSite.error(ex, 400, "boîte invalide"); return; }
                if (!deliver(String.valueOf(AccountSite.field(json, "code")), box)) AccountSite.error(ex, 404, "code inconnu ou expiré");
                else Stubs.send(ex, 200, "application/json", "{\"ok\":true}");
            }
            default -> AccountSite.error(ex, 400, "action inconnue");
        }
    }

    /** The slot of a code, or null when unknown or expired (expired ones are dropped). */
    private static Slot slot(String code) {
        synchronized (SLOTS) {
            SLOTS.values().removeIf(s -> System.currentTimeMillis() - s.opened > VALID_MS);
            return SLOTS.get(code);
        }
    }

    private static boolean deliver(String code, byte[] box) {
        synchronized (SLOTS) {
            Slot s = slot(code);
            if (s == null) return false;
            s.box = encode(box);
            return true;
        }
    }

    // The computer's side: a form, and the same fields posted by a script.

    private static void page(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, String> f = new HashMap<>(q);
        if ("POST".equals(ex.getRequestMethod())) f.putAll(Stubs.form(Stubs.body(ex)));
        String code = f.getOrDefault("c", "").toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        boolean browser = f.containsKey("page");
        if (!"POST".equals(ex.getRequestMethod())) { Stubs.send(ex, 200, "text/html; charset=utf-8", form(code, "")); return; }
        int status;
        String message;
        String url = f.getOrDefault("url", "").strip();
        if (url.isEmpty()) { status = 400; message = "Indiquez l'adresse de la playlist ou du serveur."; }
        else {
            String type = "xtream".equals(f.get("type")) ? "xtream" : "m3u";
            String plain = "{\"v\":1,\"type\":\"" + type + "\",\"name\":" + AccountSite.quote(f.getOrDefault("name", "").strip())
                + ",\"url\":" + AccountSite.quote(url)
                + ",\"username\":" + AccountSite.quote("xtream".equals(type) ? f.getOrDefault("username", "").strip() : "")
                + ",\"password\":" + AccountSite.quote("xtream".equals(type) ? f.getOrDefault("password", "") : "")
                + ",\"epg\":" + AccountSite.quote(f.getOrDefault("epg", "").strip()) + "}";
            Slot s = slot(code);
            try {
                if (s != null && deliver(code, seal(plain.getBytes(StandardCharsets.UTF_8), code, s.pub))) {
                    status = 200; message = "Playlist envoyée. Elle va s'ouvrir sur l'appareil.";
                } else { status = 404; message = "Code inconnu ou expiré."; }
            } catch (GeneralSecurityException e) { status = 500; message = "Chiffrement impossible : " + e; }
        }
        if (browser) Stubs.send(ex, status, "text/html; charset=utf-8", form(code, message));
        else Stubs.send(ex, status, "text/plain; charset=utf-8", status == 200 ? "sent\n" : message + "\n");
    }

    private static String form(String code, String message) {
        return """
            <!doctype html><html lang="fr"><head><meta charset="utf-8"><title>Ajouter une playlist</title>
            <style>body{font:16px sans-serif;max-width:30em;margin:2em auto}label{display:block;margin:.6em 0}
            input[type=text],input[type=password]{width:100%%}</style></head><body>
            <h1>Ajouter une playlist</h1><p><b>%s</b></p>
            <form method="post" action="/add"><input type="hidden" name="page" value="1">
            <label>Code affiché sur l'appareil <input type="text" name="c" value="%s" required></label>
            <label><input type="radio" name="type" value="m3u" checked> Lien M3U</label>
            <label><input type="radio" name="type" value="xtream"> Serveur Xtream</label>
            <label>Adresse (lien M3U ou serveur) <input type="text" name="url" required></label>
            <label>Utilisateur (Xtream) <input type="text" name="username"></label>
            <label>Mot de passe (Xtream) <input type="password" name="password"></label>
            <label>Nom (facultatif) <input type="text" name="name"></label>
            <label>Guide EPG (facultatif) <input type="text" name="epg"></label>
            <button>Envoyer</button></form></body></html>
            """.formatted(message.replace("&", "&amp;").replace("<", "&lt;"), code);
    }

    // Sealing, as core/InboxCrypto.kt opens it: [sender P-256 key, X9.63 65][nonce 12][AES-256-GCM + tag],
    // key = HKDF-SHA256(ECDH secret, salt = code, info = "playmore-add-v1", 32).

    static byte[] seal(byte[] plain, String code, byte[] devicePub) throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair mine = g.generateKeyPair();
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(mine.getPrivate());
        ka.doPhase(publicKey(devicePub, (ECPublicKey) mine.getPublic()), true);
        byte[] key = hkdf(ka.generateSecret(), code.getBytes(StandardCharsets.UTF_8), INFO);
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        ECPoint w = ((ECPublicKey) mine.getPublic()).getW();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(4);
        out.writeBytes(fixed(w.getAffineX()));
        out.writeBytes(fixed(w.getAffineY()));
        out.writeBytes(nonce);
        out.writeBytes(c.doFinal(plain));
        return out.toByteArray();
    }

    private static PublicKey publicKey(byte[] x963, ECPublicKey like) throws GeneralSecurityException {
        ECPoint p = new ECPoint(new BigInteger(1, Arrays.copyOfRange(x963, 1, 33)), new BigInteger(1, Arrays.copyOfRange(x963, 33, 65)));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(p, like.getParams()));
    }

    private static boolean validKey(byte[] pub) {
        if (pub.length != 65 || pub[0] != 4) return false;
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair probe = g.generateKeyPair();
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(probe.getPrivate());
            ka.doPhase(publicKey(pub, (ECPublicKey) probe.getPublic()), true);
            return true;
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    /** Each coordinate as exactly 32 big-endian bytes. */
    private static byte[] fixed(BigInteger n) {
        byte[] b = n.toByteArray();
        if (b.length == 32) return b;
        if (b.length > 32) return Arrays.copyOfRange(b, b.length - 32, b.length);
        byte[] out = new byte[32];
        System.arraycopy(b, 0, out, 32 - b.length, b.length);
        return out;
    }

    /** HKDF-SHA256 (RFC 5869) for one 32-byte block. */
    static byte[] hkdf(byte[] ikm, byte[] salt, byte[] info) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(ikm);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(info);
        mac.update((byte) 1);
        return mac.doFinal();
    }

    private static String encode(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static byte[] decode(String s) {
        if (s == null || s.isEmpty()) return null;
        try { return Base64.getUrlDecoder().decode(s.replaceAll("=+$", "")); } catch (IllegalArgumentException e) { return null; }
    }
}
