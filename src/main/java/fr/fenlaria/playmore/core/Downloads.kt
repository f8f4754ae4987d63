/*
 * Keeps downloads and recordings in a Compose snapshot list, persisted as a JSON array in the
 * "playmore" SharedPreferences and rewritten after every change. A film or episode is fetched at
 * once through Net.client into the app's files, with its written bytes, total, progress and speed
 * updated as it goes. A recording waits until its programme has ended, then fetches the
 * programme's replay (Xtream timeshift). Entries left queued or running when the app stopped are
 * started again at load. Times are epoch seconds, sizes bytes.
 */
package fr.fenlaria.playmore.core

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Téléchargements (films, épisodes) et enregistrements de programmes, rangés dans
 * les fichiers de l'app. [sourceId] donne l'identifiant de la source courante.
 */
class Downloads(private val c: Context, private val sourceId: () -> String?) {
    private val prefs = c.getSharedPreferences("playmore", Context.MODE_PRIVATE)
    private val dir = File(c.filesDir, "downloads")
    val items: SnapshotStateList<Download> = mutableStateListOf()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = HashMap<String, Job>()

    init {
        runCatching {
            val a = JSONArray(prefs.getString(KEY, "[]"))
            for (i in 0 until a.length()) items.add(of(a.getJSONObject(i)))
        }
        // Ce qui était en attente ou en cours reprend depuis le début.
        items.filter { it.state == Download.State.RUNNING || it.state == Download.State.SCHEDULED }
            .forEach { fetch(it.id) }
    }

    /** Total size on this device: finished entries count their size, the others what is written. */
    val totalBytes: Long
        get() = items.sumOf { if (it.state == Download.State.DONE) it.bytes else it.written }

    /**
     * Clé d'un film ou d'un épisode : la clé de la fiche, suivie pour un épisode de la clé de
     * lecture de l'épisode après un « | ».
     */
    fun key(r: PlayRequest): String =
        if (r.episode != null) "${r.mediaKey}|${r.key}" else r.mediaKey ?: r.key

    fun item(key: String): Download? = items.firstOrNull { it.id == key }

    fun file(d: Download): File = File(dir, d.fileName)

    /** Télécharge le film ou l'épisode demandé. */
    fun start(r: PlayRequest) {
        add(Download(
            key(r), r.title, r.subtitle, r.image, r.url,
            mediaKey = r.mediaKey, season = r.season, episode = r.episode, year = r.year,
        ))
    }

    /** Enregistre un programme depuis le replay, une fois sa diffusion terminée. */
    fun record(ch: LiveItem, p: Programme, src: Source, tz: String?) {
        val ended = p.stop <= System.currentTimeMillis() / 1000
        add(Download(
            "${sourceId() ?: ""}|${ch.id}|${p.start}", p.title, Titles.clean(ch.name), p.image ?: ch.logo,
            Xtream.catchupUrl(src, ch.id, p.start, p.stop, tz),
            state = if (ended) Download.State.RUNNING else Download.State.SCHEDULED,
            start = p.start, stop = p.stop,
        ))
    }

    /** Relance une entrée en échec. */
    fun retry(d: Download) {
        val ended = (d.stop ?: 0L) <= System.currentTimeMillis() / 1000
        add(d.copy(
            state = if (ended) Download.State.RUNNING else Download.State.SCHEDULED,
            progress = 0f, bytes = 0L, written = 0L, total = 0L, speed = 0.0,
        ))
    }

    /** Arrête l'entrée et supprime son fichier. */
    fun remove(id: String) {
        synchronized(jobs) { jobs.remove(id) }?.cancel()
        item(id)?.let { file(it).delete() }
        items.removeAll { it.id == id }
        save()
    }

    /** Remplace une entrée de même id, la place en tête, puis la lance. */
    private fun add(d: Download) {
        synchronized(jobs) { jobs.remove(d.id) }?.cancel()
        items.removeAll { it.id == d.id }
        items.add(0, d)
        save()
        fetch(d.id)
    }

    private fun update(id: String, change: (Download) -> Download) {
        val i = items.indexOfFirst { it.id == id }
        if (i >= 0) items[i] = change(items[i])
    }

    private fun fetch(id: String) {
        val job = scope.launch {
            val d = item(id) ?: return@launch
            // Un enregistrement attend la fin de la diffusion.
            d.stop?.let { stop ->
                val wait = stop * 1000 - System.currentTimeMillis()
                if (wait > 0) delay(wait)
            }
            update(id) { it.copy(state = Download.State.RUNNING) }
            try {
                dir.mkdirs()
                val out = file(d)
                Net.client.newCall(Request.Builder().url(d.remote).build()).execute().use { response ->
                    if (!response.isSuccessful) throw PlaymoreError("Le serveur a répondu ${response.code}.")
                    val body = response.body ?: throw PlaymoreError("Réponse vide.")
                    val total = body.contentLength().coerceAtLeast(0L)
                    var written = 0L
                    var mark = System.currentTimeMillis()
                    var markBytes = 0L
                    var speed = 0.0
                    body.byteStream().use { input ->
                        out.outputStream().use { output ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buf)
                                ensureActive()
                                if (n < 0) break
                                output.write(buf, 0, n)
                                written += n
                                // Progression et débit, deux fois par seconde.
                                val now = System.currentTimeMillis()
                                if (now - mark >= 500) {
                                    speed = (written - markBytes) * 1000.0 / (now - mark)
                                    mark = now; markBytes = written
                                    val w = written
                                    update(id) {
                                        it.copy(written = w, total = total, speed = speed,
                                            progress = if (total > 0) w.toFloat() / total else 0f)
                                    }
                                }
                            }
                        }
                    }
                    val size = written
                    update(id) {
                        it.copy(state = Download.State.DONE, progress = 1f, bytes = size, written = size,
                            total = maxOf(total, size), speed = 0.0)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                update(id) { it.copy(state = Download.State.FAILED, speed = 0.0) }
            }
            save()
        }
        synchronized(jobs) { jobs[id] = job }
        job.invokeOnCompletion { synchronized(jobs) { if (jobs[id] === job) jobs.remove(id) } }
    }

    @Synchronized private fun save() {
        prefs.edit().putString(KEY, JSONArray().apply { items.toList().forEach { put(json(it)) } }.toString()).apply()
    }

    private fun json(d: Download): JSONObject = JSONObject()
        .put("id", d.id).put("title", d.title).put("subtitle", d.subtitle).put("image", d.image)
        .put("remote", d.remote).put("mediaKey", d.mediaKey).put("season", d.season)
        .put("episode", d.episode).put("year", d.year).put("state", d.state.name)
        .put("progress", d.progress.toDouble()).put("bytes", d.bytes).put("addedAt", d.addedAt)
        .put("start", d.start).put("stop", d.stop).put("system", d.system)
        .put("written", d.written).put("total", d.total)

    private fun of(o: JSONObject): Download {
        fun str(k: String) = if (o.isNull(k)) null else o.optString(k)
        fun int(k: String) = if (o.isNull(k)) null else o.optInt(k)
        fun long(k: String) = if (o.isNull(k)) null else o.optLong(k)
        return Download(
            o.getString("id"), o.getString("title"), str("subtitle"), str("image"), o.getString("remote"),
            mediaKey = str("mediaKey"), season = int("season"), episode = int("episode"), year = str("year"),
            state = Download.State.valueOf(o.getString("state")),
            progress = o.optDouble("progress", 0.0).toFloat(), bytes = o.optLong("bytes"),
            addedAt = o.optLong("addedAt"), start = long("start"), stop = long("stop"),
            system = o.optLong("system", -1L), written = o.optLong("written"), total = o.optLong("total"),
        )
    }

    companion object { private const val KEY = "pm.downloads" }
}
