/*
 * Keeps a programme guide for the live channels of the attached source. attach records the source
 * and catalog and builds name-based guide ids. loadXmlTv fills the Compose-observed xmltv map in a
 * background coroutine, first from the disk copy and then from the network. When XmlTV has nothing
 * for a channel, programmes falls back to throttled per-channel Xtream calls. Each background step
 * rechecks sourceId so that a result for a replaced source is dropped, and dir must be set before
 * any load runs. guide, laidOut, nowOn, progress, clock and length read and format the programmes
 * for the live screens.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.LiveItem
import fr.fenlaria.playmore.core.Programme
import fr.fenlaria.playmore.core.Source
import fr.fenlaria.playmore.core.SourceType
import fr.fenlaria.playmore.core.XmlTv
import fr.fenlaria.playmore.core.Xtream

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Programme guide: the XmlTV feed of the current source first, kept on disk,
 * then Xtream short EPG lookups per channel, at most four at a time.
 */
object Epg {
  private var sourceId: String? = null
  private var source: Source? = null
  private var catalog: Catalog? = null
  lateinit var dir: File
  private var task: Job? = null
  /**
   * Epoch second before which loadXmlTv does nothing; zero forces a load on the next call.
   */
  private var next = 0L
  private const val TTL = 6 * 3600L

  var enabled = true

  // Last Xtream answer per channel id, with the time it was fetched.
  private val cache = java.util.concurrent.ConcurrentHashMap<String, Pair<Long, List<Programme>>>()
  /**
   * Caps concurrent Xtream shortEpg requests at four across all callers.
   */
  private val gate = kotlinx.coroutines.sync.Semaphore(4)
  private val scope = kotlinx.coroutines.CoroutineScope(
    kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Default
  )
  private var xmltv: Map<String, List<Programme>> by mutableStateOf(emptyMap())

  // Channel id to guide id, for channels without an epg id of their own,
  // matched by normalized channel name.
  private var guideIds: Map<String, String> = emptyMap()

  /** Normalized channel name used for matching: lowercase, no accents, no
   *  short prefix before a separator, no quality tags, letters and digits only. */
  fun channelName(name: String) =
    java.text.Normalizer.normalize(name.lowercase(), java.text.Normalizer.Form.NFD)
      .replace(Regex("\\p{M}+"), "")
      .replace(Regex("^\\W*[a-z]{2,3}\\W*[:|\\]\\-]\\s*"), "")
      .replace(Regex("\\b(fhd|uhd|hdr|hd|sd|4k|8k|hevc|h265|raw|50fps|60fps)\\b"), "")
      .filter { it.isLetterOrDigit() }

  /**
   * Key combining type, url and username, used both to detect a source change and to name the disk
   * copy.
   */
  fun id(src: Source) = "${src.type}|${src.url}|${src.username}"

  /** Wires the source; a different source drops the guide and the cache. */
  fun attach(src: Source?, c: Catalog?, preload: Boolean) {
    val id = src?.let(::id)
    if (id != sourceId) {
      task?.cancel()
      // Resetting next to zero lets the next loadXmlTv start at once instead of waiting out the
      // old source's six hours.
      xmltv = emptyMap(); next = 0L; cache.clear()
    }
    sourceId = id; source = src; catalog = c
    // First channel carrying a guide id for a name wins.
    guideIds = c?.let { cat ->
      cat.live.mapNotNull { ch ->
        val g = ch.epgId?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        // Pairs the normalized name with the guide id, so "FR: TF1 HD" and "tf1" both match "tf1".
        channelName(ch.name) to g
      }.groupBy({ it.first }, { it.second })
        .mapValues { it.value.first() }
        .let { byName ->
          cat.live.filter { it.epgId.isNullOrEmpty() }
            .mapNotNull { ch -> byName[channelName(ch.name)]?.let { ch.id to it } }
            .toMap()
        }
    } ?: emptyMap()
    // With preload false, the guide loads only when programmes is first called.
    if (src != null && c != null && enabled && preload) loadXmlTv()
  }

  private fun guideId(ch: LiveItem) = ch.epgId.takeIf { !it.isNullOrEmpty() } ?: guideIds[ch.id]

  /**
   * What is known without I/O: preloaded XmlTV, then the last server
   * answer. Never triggers a fetch.
   */
  fun cached(ch: LiveItem): List<Programme> {
    if (!enabled) return emptyList()
    // An empty XmlTV list counts as unknown and falls through to the Xtream cache.
    guideId(ch)?.let { xmltv[it]?.takeIf(List<Programme>::isNotEmpty)?.let { found -> return found } }
    return cache[ch.id]?.second ?: emptyList()
  }

  /** Empty list when unknown. */
  suspend fun programmes(src: Source, ch: LiveItem): List<Programme> {
    if (!enabled) return emptyList()
    loadXmlTv()
    // Wait for a running XmlTV load before asking the server.
    task?.join()
    guideId(ch)?.let { id -> xmltv[id]?.takeIf(List<Programme>::isNotEmpty)?.let { found -> return found } }
    if (src.type != SourceType.XTREAM) return emptyList()
    val now = System.currentTimeMillis() / 1000
    // Answers stay fresh for ten minutes: fetched at 1000, a call at 1500 reuses the answer, while
    // one at 1700 fetches again.
    cache[ch.id]?.let { (at, list) -> if (at > now - 10 * 60) return list }
    gate.acquire()
    val fetched = try { runCatching { Xtream.shortEpg(src, ch.id, 16) }.getOrNull() } finally { gate.release() }
    // On failure the stale answer, if any, is better than nothing.
    if (fetched == null) return cache[ch.id]?.second ?: emptyList()
    // A source attached during the request keeps its fresh cache free of the old source's answer.
    if (id(src) == sourceId) cache[ch.id] = now to fetched
    return fetched
  }

  suspend fun now(src: Source, ch: LiveItem): Programme? {
    val now = System.currentTimeMillis() / 1000
    return programmes(src, ch).firstOrNull { it.start <= now && it.stop > now }
  }

  private fun loadXmlTv() {
    val src = source ?: return
    val id = sourceId ?: return
    val now = System.currentTimeMillis() / 1000
    if (next > now) return
    // Setting next before launching keeps callers within the next six hours from starting a second
    // load; now 1000 gives next 22600.
    next = now + TTL
    val urls = XmlTv.urls(src, catalog)

    task = scope.launch {
      // The disk copy gives a guide before the network answers.
      if (xmltv.isEmpty()) {
        XmlTv.readCache(dir, id)?.let { g ->
          // The source may have changed meanwhile.
          if (sourceId != id) return@launch
          xmltv = g.channels
          // A disk copy younger than six hours skips the network, and next moves to that copy's
          // expiry.
          if (g.fetchedAt + TTL > now) { next = g.fetchedAt + TTL; return@launch }
        }
      }
      try {
        val g = XmlTv.fetch(urls)
        if (sourceId != id) return@launch
        xmltv = g.channels
        // Writing runs as a child on the IO dispatcher so the guide is shown without waiting for
        // the disk.
        launch(kotlinx.coroutines.Dispatchers.IO) { XmlTv.writeCache(dir, id, g) }
      } catch (e: CancellationException) {
        // Rethrown so a cancel from attach is not mistaken for a failed fetch.
        throw e
      } catch (e: Exception) {
        // Retry in ten minutes.
        if (sourceId != id) return@launch
        // Replaces the six-hour wait set before the launch with a ten-minute one.
        next = System.currentTimeMillis() / 1000 + 600
      }
    }
  }

  /** Forgets the disk copy of one source's guide. */
  fun forget(src: Source) {
    XmlTv.forget(dir, id(src))
  }
}

/**
 * A channel's programmes for the screen: what is known at once (Epg.cached), replaced by the full
 * answer of Epg.programmes once it arrives.
 */
@Composable
fun guide(src: Source, ch: LiveItem): List<Programme> {
  var fetched by remember(src, ch.id) { mutableStateOf<List<Programme>?>(null) }
  LaunchedEffect(src, ch.id) { fetched = Epg.programmes(src, ch) }
  return fetched?.takeIf { it.isNotEmpty() } ?: Epg.cached(ch)
}

/** Sorted by start, one programme per start, each ending no later than the next one starts. */
fun List<Programme>.laidOut(): List<Programme> {
  val sorted = sortedBy { it.start }.distinctBy { it.start }
  return sorted.mapIndexed { i, p ->
    val next = sorted.getOrNull(i + 1)
    if (next != null && next.start < p.stop) p.copy(stop = next.start) else p
  }
}

/** The programme on air now, or null. */
fun nowOn(programmes: List<Programme>): Programme? {
  val now = System.currentTimeMillis() / 1000
  return programmes.firstOrNull { it.start <= now && it.stop > now }
}

/** Share of the programme already aired, from 0 to 1. */
fun progress(p: Programme): Float {
  val now = System.currentTimeMillis() / 1000
  if (p.stop <= p.start) return 0f
  return ((now - p.start).toFloat() / (p.stop - p.start)).coerceIn(0f, 1f)
}

/** Local time of an epoch second, as "20:45". */
fun Long.clock(): String = SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(this * 1000))

/** Length between two epoch seconds: "45 min", "1h30", "2h". */
fun length(start: Long, stop: Long): String {
  val min = ((stop - start) / 60).coerceAtLeast(0)
  val h = min / 60
  val m = min % 60
  return when {
    h == 0L -> "$m min"
    m == 0L -> "${h}h"
    else -> "${h}h" + String.format(Locale.FRANCE, "%02d", m)
  }
}
