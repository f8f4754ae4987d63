/*
 * Sends JSON requests carrying an op field to one HTTP endpoint and trades byte boxes with it.
 * Each public method builds a body, passes it through call and reads the parsed reply. call runs
 * the blocking OkHttp request on the IO dispatcher and turns error statuses and I/O failures into
 * PlaymoreError, so callers catch a single error type. get and pair return a decoded box only when
 * the reply says found, and put uploads one.
 */
package fr.fenlaria.playmore.core

import android.util.Base64
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Parle au site Playmore : lit et écrit des boîtes par enregistrement. */
object Api {
    private val JSON = "application/json".toMediaType()

    private suspend fun call(body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("https://service.example/api/account.php")
            .post(body.toString().toRequestBody(JSON)).build()
        try {
            Net.client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // On an error status, the server's error field is used when the body parses as
                    // JSON and the field is non-blank; otherwise the message quotes the status
                    // code, e.g. 503.
                    val message = runCatching { JSONObject(text).optString("error") }.getOrNull()
                        ?.takeIf { it.isNotBlank() }
                        ?: "Le site a répondu ${response.code}."
                    throw PlaymoreError(message)
                }
                // A successful reply whose body is not JSON throws JSONException here, which is
                // not an IOException and passes through unconverted.
                JSONObject(text)
            }
        } catch (error: IOException) {
            // Timeouts and refused connections are IOExceptions and all get the same message.
            throw PlaymoreError("Connexion au site impossible.")
        }
    }

    /** La boîte de cet enregistrement, ou null si le site ne l'a pas. */
    suspend fun get(record: String): ByteArray? {
        val reply = call(JSONObject().put("op", "get").put("record", record))
        // A missing found field reads as false and gives null; found true with no box field throws
        // JSONException.
        return if (reply.optBoolean("found"))
            Base64.decode(reply.getString("box"), Base64.DEFAULT) else null
    }

    /** La boîte associée à cet identifiant, ou null si le site ne l'a pas. */
    suspend fun pair(id: String): ByteArray? {
        val reply = call(JSONObject().put("op", "pair").put("id", id))
        return if (reply.optBoolean("found"))
            Base64.decode(reply.getString("box"), Base64.DEFAULT) else null
    }

    /** Écrit la boîte de cet enregistrement. */
    suspend fun put(record: String, box: ByteArray) {
        // NO_WRAP keeps the Base64 text free of line breaks inside the JSON string.
        call(JSONObject().put("op", "put").put("record", record)
            .put("box", Base64.encodeToString(box, Base64.NO_WRAP)))
    }
}
