/*
 * Tests account storage in Vault, TV pairing through Pairing and Api, and playlist delivery
 * through Inbox and InboxCrypto, against the HTTP and HTTPS hosts that answer once
 * StandIns.start() has run. Each test first stores an account with Vault.fresh and Vault.save. It
 * then plays the other side with plain OkHttp requests through Net.client and checks what the app
 * side decodes. The tamper checks change the last byte of a sealed box and expect opening to fail.
 */
package fr.fenlaria.playmore.core

import fr.fenlaria.playmore.StandIns
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account vault, TV pairing and "add from a computer", against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The source saved into every account made by account(); later assertions compare its fields
     * after decryption.
     */
    private val source = Source("Maison", SourceType.XTREAM, "http://iptv.example:8080", "alice", "tele-2024")

    /**
     * Runs before each test; after the first call in the JVM, StandIns.start() returns at once.
     */
    @Before fun standIns() = StandIns.start()

    /** What the other side (the phone or the computer stand-in) is asked to do. */
    private fun send(url: String, form: Map<String, String> = emptyMap()): Int {
        val request = Request.Builder().url(url)
        // A non-empty form makes the request a POST with a form body, otherwise it stays a GET;
        // send returns only the status code, and use closes the response.
        if (form.isNotEmpty()) request.post(FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build())
        return Net.client.newCall(request.build()).execute().use { it.code }
    }

    private fun account(email: String, pass: String) = runBlocking<Unit> {
        // Derives credentials from the e-mail and password and saves under them a vault holding
        // only the shared source, so that sign-in can read it back later.
        Vault.fresh(email, pass).also { Vault.save(it, Vault.withSource(JSONObject(), source)) }
    }

    @Test
    fun vaultRoundTripThroughTheSiteAndAWrongPassword() = runBlocking<Unit> {
        // The account is created with upper case and a trailing space but signed into in lower
        // case, so the successful sign-in below expects Vault to match both forms; a password one
        // character off must give null.
        account("Zoe@Example.com ", "cerf-volant-42")
        assertNull(Vault.signIn("zoe@example.com", "cerf-volant-43"))
        val (c, data) = Vault.signIn("zoe@example.com", "cerf-volant-42")!!
        // Both sides are copied with the same name, so the name never decides the comparison.
        assertEquals(source.copy(name = source.name), Vault.sourceOf(data)?.copy(name = source.name))
        // JSONObject.put returns the same object, so what is saved is the decoded vault plus a
        // note key.
        Vault.save(c, data.put("note", 1))
        assertEquals(1, Vault.load(c)!!.getInt("note"))
    }

    @Test
    fun tvPairingAnsweredByThePhoneOpensTheAccount() = runBlocking<Unit> {
        account("paul@example.com", "phare-du-nord")
        // Plays the phone's part by sending the offer's URL and the account credentials as query
        // parameters to the phone endpoint.
        fun phone(offer: Pairing.Offer) = send("https://service.example/phone".toHttpUrl().newBuilder()
            .addQueryParameter("link", offer.url).addQueryParameter("email", "paul@example.com")
            .addQueryParameter("password", "phare-du-nord").build().toString())

        val offer = Pairing.Offer()
        assertEquals(200, phone(offer))
        // wait returns the credentials once the phone has answered; the empty lambda does nothing
        // with what wait passes to it.
        val c = Pairing.wait(offer) {}
        assertEquals("http://iptv.example:8080", Vault.sourceOf(Vault.load(c)!!)!!.url)

        val other = Pairing.Offer()
        phone(other)
        // Fetches the second offer's raw box directly, without wait, so it can be altered before
        // Pairing.open sees it.
        val box = Api.pair(other.id)!!
        // Adding 1 to the last byte changes the box without changing its length, so open must
        // reject it as altered; 127 + 1 wraps to -128 through toByte.
        box[box.size - 1] = (box[box.size - 1] + 1).toByte()
        assertThrows(PlaymoreError::class.java) { Pairing.open(box, other) }
    }

    @Test
    fun playlistSentFromAComputerArrives() = runBlocking<Unit> {
        val session = Inbox.start()
        val link = "http://iptv.example:8080/playlist.m3u?username=alice&password=tele-2024"
        // The form carries a link and a name, and the checks below expect both back, with the type
        // read as M3U.
        assertEquals(200, send("https://relay.example/add?c=${session.code}", mapOf("url" to link, "name" to "Salon")))
        val playlist = session.await()
        assertEquals(link to "Salon", playlist.url to playlist.name)
        assertEquals(SourceType.M3U, playlist.type)

        // A box sealed by the computer's side for another key, then altered, is refused.
        val key = InboxCrypto.newKey()
        // This half does the open and take steps by hand with a fresh key pair and code, so that
        // the raw sealed box can be reached.
        val code = Inbox.randomCode()
        // The public key is sent as base64url of its X9.63 encoding, together with the code.
        val pub = InboxCrypto.toBase64Url(InboxCrypto.x963(key.public as java.security.interfaces.ECPublicKey))
        Net.client.newCall(Request.Builder().url("https://relay.example/api/add.php?a=open")
            .post(okhttp3.RequestBody.Companion.run { JSONObject().put("code", code).put("pub", pub).toString().toRequestBody() })
            .build()).execute().close()
        send("https://relay.example/add?c=$code", mapOf("url" to link))
        // The JSON answer to take holds the sealed box under "box", encoded in base64url.
        val taken = Net.client.newCall(Request.Builder().url("https://relay.example/api/add.php?a=take&code=$code").build())
            .execute().use { JSONObject(it.body!!.string()).getString("box") }
        val sealed = InboxCrypto.fromBase64Url(taken)
        assertEquals(link, JSONObject(String(InboxCrypto.open(sealed, code, key.private))).getString("url"))
        sealed[sealed.size - 1] = (sealed[sealed.size - 1] + 1).toByte()
        // Any exception passes here, while Pairing.open above has to throw PlaymoreError.
        assertThrows(Exception::class.java) { InboxCrypto.open(sealed, code, key.private) }
    }
}
