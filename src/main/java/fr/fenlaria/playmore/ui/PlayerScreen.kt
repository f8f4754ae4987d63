/*
 * The full-screen player of films, episodes and live channels, on phone, tablet and TV. One
 * ExoPlayer reads through OkHttp on Net.client (and local files of downloads); the TimeRequest in
 * reqState is what it plays now: the next episode, another channel or a replay replaces it, and
 * keep saves the position of the one it leaves. Tracks become pills (audio, subtitles, size,
 * replay) shown by TrackPills and by the player's menu. On a live channel, touch gestures change
 * channel or volume, take a channel number, or enter picture-in-picture. With the multi-screen
 * protection on, nothing loads until the provider's count of connections in use is known; when
 * they are all taken, an alert lets the user play anyway or give up.
 */
package fr.fenlaria.playmore.ui

import android.app.PictureInPictureParams
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.DeadChannels
import fr.fenlaria.playmore.core.Download
import fr.fenlaria.playmore.core.LiveItem
import fr.fenlaria.playmore.core.Net
import fr.fenlaria.playmore.core.PlayRequest
import fr.fenlaria.playmore.core.Source
import fr.fenlaria.playmore.core.SourceType
import fr.fenlaria.playmore.core.Storage
import fr.fenlaria.playmore.core.SubtitlePreference
import fr.fenlaria.playmore.core.Subtitles
import fr.fenlaria.playmore.core.Titles
import fr.fenlaria.playmore.core.Xtream
import fr.fenlaria.playmore.ui.tv.LocalTvFocusable
import fr.fenlaria.playmore.ui.tv.TvCenter
import fr.fenlaria.playmore.ui.tv.TvDropdown
import fr.fenlaria.playmore.ui.tv.TvM
import fr.fenlaria.playmore.ui.tv.TvRemote
import fr.fenlaria.playmore.ui.tv.TvTransport
import fr.fenlaria.playmore.ui.tv.clockOf
import fr.fenlaria.playmore.ui.tv.rememberTvFocus
import fr.fenlaria.playmore.ui.tv.tvClick
import fr.fenlaria.playmore.ui.tv.tvRemoteKeys
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Ce que le lecteur joue maintenant, et où il commence (ms, ou C.TIME_UNSET pour le direct). */
class TimeRequest(val request: PlayRequest, val start: Long)

/** Point de départ d'une demande : la position gardée, sauf en direct. */
private fun startOf(r: PlayRequest, storage: Storage) =
    if (r.live && !r.rewound) C.TIME_UNSET else storage.position(r.key)

/**
 * Garde la position de la demande en cours (et sa durée) : sous sa clé et sous celle du titre,
 * plus le dernier épisode vu d'une série. Une lecture finie repart du début ; le direct n'a rien à
 * garder.
 */
internal fun keep(player: ExoPlayer, storage: Storage, reqState: MutableState<TimeRequest?>) {
    val r = reqState.value?.request ?: return
    if (r.live) return
    val pos = if (player.playbackState == Player.STATE_ENDED) 0L else player.currentPosition
    listOfNotNull(r.key, r.mediaKey).distinct().forEach { k ->
        storage.savePosition(k, pos)
        if (player.duration > 0) storage.saveDuration(k, player.duration)
    }
    if (r.mediaKey != null && r.episodeId != null) storage.saveLastEpisode(r.mediaKey, r.episodeId)
}

/** Fait jouer [track] à la place des autres pistes de son type. */
internal fun ExoPlayer.select(tracks: MutableState<Tracks>, track: Track) {
    trackSelectionParameters = trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(track.group.type, false)
        .setOverrideForType(TrackSelectionOverride(track.group.mediaTrackGroup, track.index))
        .build()
    tracks.value = currentTracks
}

/** Coupe les sous-titres. */
private fun ExoPlayer.subtitlesOff() {
    trackSelectionParameters = trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
}

/** Fait apparaître la barre du lecteur et relance son délai de disparition. */
internal fun MutableState<Boolean>.showChrome(poke: MutableIntState) {
    value = true
    poke.intValue += 1
}

/** Pistes lisibles d'un type, nommées par leur libellé, leur langue ou « Piste n ». */
private fun tracksOf(t: Tracks, type: Int): List<Track> =
    t.groups.filter { it.type == type && it.isSupported }
        .flatMap { g -> (0 until g.length).filter(g::isTrackSupported).map { g to it } }
        .mapIndexed { n, (g, i) ->
            val f = g.getTrackFormat(i)
            val lang = f.language?.let { Locale.forLanguageTag(it).getDisplayLanguage(Locale.FRENCH) }
                ?.takeIf { it.isNotEmpty() }?.replaceFirstChar(Char::uppercase)
            Track(g, i, f.label ?: lang ?: "Piste ${n + 1}")
        }

private fun Track.code() = group.getTrackFormat(index).language

/**
 * Balayages verticaux du direct. Partis du bas de l'écran vers le haut : [pip]. Sinon, sur la
 * moitié gauche, [zap] vers la chaîne précédente (vers le haut) ou suivante (vers le bas), comme les
 * chevrons de la barre ; sur la moitié droite, le volume du flux musique suit le doigt.
 */
private suspend fun PointerInputScope.liveSwipes(audio: AudioManager, zap: (Int) -> Unit, pip: () -> Unit) {
    val stream = AudioManager.STREAM_MUSIC
    var bottom = false
    var left = false
    var moved = 0f
    var volume = 0
    detectVerticalDragGestures(
        onDragStart = {
            bottom = it.y > size.height * 0.8f
            left = it.x < size.width / 2
            moved = 0f
            volume = audio.getStreamVolume(stream)
        },
        onDragEnd = {
            if (abs(moved) < 48.dp.toPx()) return@detectVerticalDragGestures
            if (bottom) { if (moved < 0) pip() } else if (left) zap(if (moved < 0) -1 else 1)
        },
    ) { change, dy ->
        change.consume()
        moved += dy
        if (bottom || left) return@detectVerticalDragGestures
        val max = audio.getStreamMaxVolume(stream)
        val v = (volume - moved / (size.height * 0.6f) * max).roundToInt().coerceIn(0, max)
        if (v != audio.getStreamVolume(stream)) audio.setStreamVolume(stream, v, AudioManager.FLAG_SHOW_UI)
    }
}

@Composable
fun PlayerScreen(
    request: PlayRequest,
    source: Source,
    catalog: Catalog,
    model: AppModel,
    onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    val activity = ctx as ComponentActivity
    val storage = model.storage
    val closing by rememberUpdatedState(onClose)
    val scope = rememberCoroutineScope()

    val reqState = remember { mutableStateOf<TimeRequest?>(TimeRequest(request, startOf(request, storage))) }
    val tracks = remember { mutableStateOf(Tracks.EMPTY) }
    val chrome = remember { mutableStateOf(true) }
    val poke = remember { mutableIntStateOf(0) }
    val menuOpen = remember { mutableStateOf(false) }
    var menuShown by remember { mutableStateOf(false) }
    var playing by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var position by remember { mutableLongStateOf(0L) }
    var duration by remember { mutableLongStateOf(0L) }
    // Numéro de chaîne en cours de saisie (appui long en direct), et ce qu'on dit d'un numéro inconnu.
    var number by remember { mutableStateOf<String?>(null) }
    var unknownNumber by remember { mutableStateOf<String?>(null) }
    // Protection multi-écran : null tant que le fournisseur n'a pas répondu, false s'il dit toutes
    // les connexions prises, et la lecture ne part qu'à true.
    var allowed by remember { mutableStateOf<Boolean?>(null) }
    // Épisodes enchaînés depuis l'ouverture, pour le réglage d'enchaînement.
    var chained by remember { mutableIntStateOf(0) }
    val keys = remember { FocusRequester() }
    val centerFocus = remember { FocusRequester() }
    val menuRequester = remember { FocusRequester() }

    val player = remember {
        // Le tampon réglé (en secondes) : la lecture part après « start », le préchargement va
        // jusqu'au maximum.
        val max = model.bufferMax * 1000
        val start = minOf(model.bufferSeconds * 1000, max)
        ExoPlayer.Builder(ctx)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    DefaultDataSource.Factory(ctx, OkHttpDataSource.Factory(Net.client).setUserAgent(Net.agent)),
                ),
            )
            .setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(max, max, start, start).build())
            .build()
    }

    // Ferme après avoir gardé la position : l'écran d'où l'on vient se recompose avant que le
    // lecteur ne soit libéré, et y lit déjà « Reprendre ».
    fun close() {
        keep(player, storage, reqState)
        closing()
    }

    // Passe à une autre demande, après avoir gardé la position de celle qu'on quitte.
    fun go(t: TimeRequest) {
        keep(player, storage, reqState)
        reqState.value = t
    }

    fun live(ch: LiveItem) =
        PlayRequest("live:${ch.id}", ch.url, Titles.clean(ch.name, false), live = true, channel = ch)

    // Chaîne précédente (-1) ou suivante (+1) de la même catégorie, en bouclant aux extrémités.
    fun zap(delta: Int) {
        val ch = reqState.value?.request?.channel ?: return
        val list = catalog.live.filter { it.categoryId == ch.categoryId }
        if (list.isEmpty()) return
        val i = list.indexOfFirst { it.id == ch.id }
        go(TimeRequest(live(list[Math.floorMod(i + delta, list.size)]), C.TIME_UNSET))
    }

    // Fin de lecture : l'épisode suivant si le réglage d'enchaînement le permet, sinon fermeture.
    fun ended() {
        val r = reqState.value?.request ?: return
        val next = r.queue.firstOrNull()
        if (next != null && model.chains(r.season, next.season, chained)) {
            chained += 1
            val n = r.next(next)
            go(TimeRequest(n, startOf(n, storage)))
        } else {
            close()
        }
    }

    fun seekBy(seconds: Int) = player.seekTo((player.currentPosition + seconds * 1000L).coerceAtLeast(0))
    fun toggle() { if (player.isPlaying) player.pause() else player.play() }

    val listener = remember {
        object : Player.Listener {
            override fun onTracksChanged(t: Tracks) { tracks.value = t }
            override fun onIsPlayingChanged(isPlaying: Boolean) { playing = isPlaying }
            override fun onPlaybackStateChanged(state: Int) {
                loading = state == Player.STATE_BUFFERING
                val r = reqState.value?.request
                if (state == Player.STATE_READY && r?.live == true && !r.rewound) r.channel?.let { DeadChannels.markAlive(it.id) }
                if (state == Player.STATE_ENDED) ended()
            }
            override fun onPlayerError(e: PlaybackException) {
                loading = false
                val r = reqState.value?.request
                if (r?.live == true && !r.rewound) {
                    // Une chaîne en panne est notée pour la semaine.
                    r.channel?.let { DeadChannels.markDead(listOf(it.id)) }
                    error = "Cette chaîne ne répond pas pour le moment."
                } else {
                    error = "Lecture impossible."
                }
                chrome.value = true
            }
        }
    }

    DisposableEffect(player) {
        player.addListener(listener)
        PlayerDisposable(player, storage, reqState)
    }
    DisposableEffect(player) {
        MediaSessionDisposable(runCatching { MediaSession.Builder(ctx, player).build() }.getOrNull())
    }
    // Plein écran : paysage sur téléphone, barres système masquées ; rendus à la sortie.
    DisposableEffect(Unit) {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        if (!model.tv) activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        RestoreOrientationOnDispose(model, activity, controller)
    }
    DisposableEffect(activity) {
        val pip = Consumer<PictureInPictureModeChangedInfo> { model.inPiP = it.isInPictureInPictureMode }
        activity.addOnPictureInPictureModeChangedListener(pip)
        removePipListenerOnDispose(activity, pip)
    }

    // Une nouvelle demande de l'appelant remplace celle en cours.
    LaunchedEffect(request) {
        if (reqState.value?.request != request) go(TimeRequest(request, startOf(request, storage)))
    }

    LaunchedEffect(Unit) { allowed = !model.connectionsFull() }

    // Charge la demande en cours, une fois la lecture permise, puis choisit ses sous-titres quand
    // ses pistes sont connues.
    val permitted = reqState.value?.takeIf { allowed == true }
    LaunchedEffect(permitted) {
        val t = permitted ?: return@LaunchedEffect
        val r = t.request
        error = null
        tracks.value = Tracks.EMPTY
        // Un film téléchargé se lit depuis son fichier ; une chaîne en .m3u8, en .ts si les réglages le préfèrent.
        val url = model.downloads.item(model.downloads.key(r))?.takeIf { it.state == Download.State.DONE }
            ?.let { Uri.fromFile(model.downloads.file(it)).toString() }
            ?: if (r.live && model.preferTs && r.url.endsWith(".m3u8")) r.url.removeSuffix(".m3u8") + ".ts" else r.url
        player.setMediaItem(MediaItem.fromUri(url), t.start)
        player.prepare()
        player.playWhenReady = true

        val all = snapshotFlow { tracks.value }.first { !it.isEmpty }
        // Une chaîne qui démarre devient un raccourci, une fois par demande.
        if (r.live && !r.rewound) r.channel?.let(model::watched)
        val texts = tracksOf(all, C.TRACK_TYPE_TEXT)
        // La langue de sous-titres choisie dans les réglages, si le fichier l'a (ou « Aucun »).
        when (val pick = SubtitlePreference.pick(texts.map { it.label to it.code() }, model.subtitleLanguage)) {
            -1 -> { player.subtitlesOff(); return@LaunchedEffect }
            null -> Unit
            else -> { player.select(tracks, texts[pick]); return@LaunchedEffect }
        }
        // Sous-titres français automatiques pour un film ou un épisode dans une autre langue.
        if (!model.frenchSubtitles || r.live) return@LaunchedEffect
        val audio = tracksOf(all, C.TRACK_TYPE_AUDIO).let { a -> a.firstOrNull { it.selected } ?: a.firstOrNull() }
            ?: return@LaunchedEffect
        if (SubtitlePreference.language(audio.label, audio.code()) != SubtitlePreference.Language.OTHER) return@LaunchedEffect
        texts.firstOrNull { SubtitlePreference.language(it.label, it.code()) == SubtitlePreference.Language.FRENCH }
            ?.let { player.select(tracks, it); return@LaunchedEffect }
        // Aucun sous-titre français dans le fichier : on en cherche sur Internet.
        val found = runCatching {
            Subtitles.search(r.title, r.year, r.season, r.episode).firstOrNull()?.let { Subtitles.download(ctx, it) }
        }.getOrNull() ?: return@LaunchedEffect
        val srt = MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(found))
            .setMimeType(MimeTypes.APPLICATION_SUBRIP).setLanguage("fr")
            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).setPreferredTextLanguage("fr").build()
        player.setMediaItem(MediaItem.Builder().setUri(url).setSubtitleConfigurations(listOf(srt)).build(), player.currentPosition)
        player.prepare()
    }

    // Temps écoulé et durée, relus deux fois par seconde.
    LaunchedEffect(player) {
        while (true) {
            position = player.currentPosition
            duration = player.duration.coerceAtLeast(0L)
            delay(500)
        }
    }
    // La barre s'efface après 4 s de lecture sans action, sauf menu ouvert.
    LaunchedEffect(chrome.value, poke.intValue, menuOpen.value, menuShown, playing) {
        if (chrome.value && !menuOpen.value && !menuShown && playing) {
            delay(4_000)
            chrome.value = false
        }
    }

    val t = reqState.value?.request ?: request
    val vod = !t.live || t.rewound
    val tv = model.tv

    // Focus TV : dans la barre quand elle apparaît (centre en VOD, menu en direct), sinon, ou à
    // défaut, sur les touches.
    LaunchedEffect(chrome.value) {
        if (!tv) return@LaunchedEffect
        val target = if (chrome.value) (if (vod) centerFocus else menuRequester) else keys
        runCatching { target.requestFocus() }.onFailure { runCatching { keys.requestFocus() } }
    }

    BackHandler { if (tv && chrome.value) chrome.value = false else close() }

    // Pastilles : audio, sous-titres, leur taille, et le replay d'une chaîne qui en a.
    val audio = tracksOf(tracks.value, C.TRACK_TYPE_AUDIO)
    val texts = tracksOf(tracks.value, C.TRACK_TYPE_TEXT)
    val ch = t.channel
    val selectTrack = rememberTrackSelect(player, tracks)
    val pills = buildList {
        if (audio.size > 1) add(Pill("audio-lines", "Audio", audio.map { it.label to it.selected }) { selectTrack(audio[it]) })
        if (texts.isNotEmpty()) {
            add(Pill("captions", "Sous-titres", listOf("Aucun" to texts.none { it.selected }) + texts.map { it.label to it.selected }) {
                if (it == 0) player.subtitlesOff() else selectTrack(texts[it - 1])
            })
            add(Pill("a-large-small", "Taille", SubtitleSizes.map { it.first to (it.second == model.subtitleSize) }) {
                model.setSetting("subtitleSize", SubtitleSizes[it].second)
            })
        }
        if (t.live && ch != null && ch.archive != null && source.type == SourceType.XTREAM) {
            add(Pill("history", "Replay", listOf("Direct" to !t.rewound, "Depuis le début" to t.rewound)) { i ->
                if (i == 0) go(TimeRequest(t.copy(url = ch.url, rewound = false), C.TIME_UNSET))
                // Le programme en cours, relu par l'adresse de timeshift du serveur.
                else scope.launch {
                    val p = Epg.now(source, ch) ?: return@launch
                    go(TimeRequest(t.copy(url = Xtream.catchupUrl(source, ch.id, p.start, p.stop, catalog.timezone), rewound = true), 0L))
                }
            })
        }
    }

    val remote = TvRemote(
        toggle = { toggle(); chrome.showChrome(poke) },
        seek = { seekBy(it); chrome.showChrome(poke) },
        zap = { zap(it); chrome.showChrome(poke) },
        show = { chrome.showChrome(poke) },
        playing = { player.isPlaying },
    )

    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .focusRequester(keys).onKeyEvent { tvRemoteKeys(it, vod, remote) }.focusable(),
    ) {
        AndroidView(
            factory = { c -> PlayerView(c).apply { useController = false; this.player = player } },
            modifier = Modifier.fillMaxSize(),
            update = { it.subtitleView?.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * model.subtitleSize / 100f) },
        )
        // Un toucher montre ou cache la barre. En direct, un appui long ouvre la saisie d'un numéro
        // de chaîne, et les balayages changent de chaîne, de volume ou passent en image dans l'image.
        Box(Modifier.matchParentSize().pointerInput(vod) {
            detectTapGestures(onLongPress = if (vod) null else { _ -> number = "" }) {
                if (chrome.value) chrome.value = false else chrome.showChrome(poke)
            }
        }.pointerInput(vod) {
            if (!vod) liveSwipes(activity.getSystemService(AudioManager::class.java)!!, ::zap) {
                activity.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
            }
        })
        number?.let { typed ->
            IosAlert(
                "Numéro de chaîne", unknownNumber, field = "Numéro", value = typed,
                onValue = { number = it.filter(Char::isDigit).take(5) },
                onDismiss = { number = null; unknownNumber = null },
                buttons = listOf(
                    AlertButton("Annuler", cancel = true) {},
                    AlertButton("Regarder", primary = true, enabled = typed.isNotEmpty()) {
                        val ch = typed.toIntOrNull()?.let { n -> catalog.live.firstOrNull { it.num == n } }
                        if (ch != null) go(TimeRequest(live(ch), C.TIME_UNSET))
                        else { number = typed; unknownNumber = "Aucune chaîne ne porte le numéro $typed." }
                    },
                ),
            )
        }
        // Renoncer ferme sans rien garder : rien n'a été lu.
        if (allowed == false) IosAlert(
            "Toutes vos connexions sont utilisées",
            "Votre fournisseur compte déjà autant de lectures en cours que votre abonnement en permet. Lancer celle-ci peut en interrompre une autre.",
            onDismiss = {},
            buttons = listOf(
                AlertButton("Annuler", cancel = true) { reqState.value = null; closing() },
                AlertButton("Regarder quand même", primary = true) { allowed = true },
            ),
        )
        error?.let {
            Text(it, Modifier.align(Alignment.Center).padding(24.dp), textAlign = TextAlign.Center,
                style = pm(if (tv) 32f else PmText.headline, FontWeight.SemiBold))
        }

        AnimatedVisibility(chrome.value && !model.inPiP, enter = fadeIn(), exit = fadeOut()) {
            val onKeys = rememberPlayerKeys(this, vod, centerFocus, keys)
            if (tv) Box(Modifier.fillMaxSize()) {
                TvTransport(
                    title = t.title, subtitle = t.subtitle, position = position, duration = duration,
                    playing = playing, loading = loading, live = t.live && !t.rewound, pills = pills,
                    center = if (vod) TvCenter(
                        skip = { seekBy(it); chrome.showChrome(poke) },
                        toggle = { toggle(); chrome.showChrome(poke) },
                        playFocus = centerFocus,
                        up = { runCatching { menuRequester.requestFocus() } },
                        down = { chrome.value = false },
                        busy = { if (it) chrome.showChrome(poke) },
                    ) else null,
                    onPillClick = { menuShown = true },
                )
                // Menu « Audio et sous-titres », en haut à droite.
                if (pills.isNotEmpty()) {
                    val menuFocus = rememberTvFocus()
                    playerScreenFocusEffect(menuFocus, menuOpen, chrome, poke)
                    Box(Modifier.align(Alignment.TopEnd).padding(top = TvM.safeY, end = TvM.safeX)) {
                        Row(
                            Modifier.focusRequester(menuRequester).onKeyEvent(onKeys)
                                .clip(RoundedCornerShape(50))
                                .background(if (menuFocus.focused) Color.White else Color.White.copy(alpha = 0.16f))
                                .tvClick(menuFocus) { menuShown = true }
                                .padding(horizontal = 28.dp, vertical = 14.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            val c = if (menuFocus.focused) Color.Black else Color.White
                            Lucide("settings-2", size = 30.dp, tint = c)
                            Text("Audio et sous-titres", style = pm(26f, FontWeight.SemiBold, c))
                        }
                        TvDropdown(menuShown, { menuShown = false }) {
                            PlayerMenu { PillItems(pills, 26f) { menuShown = false } }
                        }
                    }
                }
            } else Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f))) {
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RoundButton("x", { close() })
                    Column(Modifier.weight(1f)) {
                        Text(t.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = pm(PmText.headline, FontWeight.SemiBold))
                        t.subtitle?.let {
                            Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis, style = pm(PmText.subheadline, color = Pm.secondary))
                        }
                    }
                }
                // Centre : sauts de 10 s en VOD, chaîne précédente et suivante en direct.
                Row(
                    Modifier.align(Alignment.Center),
                    horizontalArrangement = Arrangement.spacedBy(40.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (vod) RoundButton("rotate-ccw", { seekBy(-10); chrome.showChrome(poke) })
                    else RoundButton("chevron-up", { zap(-1) })
                    Box(
                        Modifier.size(64.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f))
                            .pressable { toggle(); chrome.showChrome(poke) },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (loading) CircularProgressIndicator(Modifier.size(32.dp), color = Color.White)
                        else Lucide(if (playing) "pause-fill" else "play-fill", size = 30.dp)
                    }
                    if (vod) RoundButton("rotate-cw", { seekBy(10); chrome.showChrome(poke) })
                    else RoundButton("chevron-down", { zap(1) })
                }
                Column(
                    Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (vod && duration > 0) {
                        Slider(
                            value = (position.toFloat() / duration).coerceIn(0f, 1f),
                            onValueChange = { player.seekTo((it * duration).toLong()); position = player.currentPosition; chrome.showChrome(poke) },
                        )
                        Row(Modifier.fillMaxWidth()) {
                            Text(clockOf(position), style = pm(PmText.footnote, color = Pm.secondary))
                            Spacer(Modifier.weight(1f))
                            Text("-" + clockOf(duration - position), style = pm(PmText.footnote, color = Pm.secondary))
                        }
                    } else if (!vod) {
                        Text(
                            "EN DIRECT",
                            Modifier.clip(RoundedCornerShape(6.dp)).background(Color(0xFFFF3B30)).padding(horizontal = 8.dp, vertical = 2.dp),
                            style = pm(PmText.caption, FontWeight.Bold),
                        )
                    }
                    if (pills.isNotEmpty()) Box {
                        TrackPills(pills, on = true, requester = null, onClick = { menuShown = true }, onVisible = {})
                        DropdownMenu(menuShown, { menuShown = false }) {
                            PlayerMenu { PillItems(pills, PmText.body) { menuShown = false } }
                        }
                    }
                }
            }
        }
    }
}

/** Les choix de chaque pastille, sous son titre, dans le menu du lecteur. */
@Composable
private fun ColumnScope.PillItems(pills: List<Pill>, size: Float, close: () -> Unit) = pills.forEach { p ->
    Text(p.title, Modifier.padding(horizontal = 16.dp, vertical = 6.dp), style = pm(size * 0.8f, FontWeight.SemiBold, Pm.secondary))
    p.items.forEachIndexed { i, (label, on) ->
        DropdownMenuItem(
            text = { Text(label, style = pm(size, if (on) FontWeight.SemiBold else FontWeight.Normal)) },
            onClick = { p.onPick(i); close() },
            trailingIcon = if (on) { { Lucide("check", size = (size * 1.1f).dp) } } else null,
        )
    }
}

/**
 * Rangée de pastilles : icône, titre et choix actif de chacune. [on] les rend cliquables et
 * focusables au D-pad ; [requester] vise la première ; [onClick] reçoit le clic d'une pastille ;
 * [onVisible] dit quand la rangée apparaît ou disparaît.
 */
@Composable
fun TrackPills(
    pills: List<Pill>,
    on: Boolean,
    requester: FocusRequester?,
    onClick: (() -> Unit)?,
    onVisible: (Boolean) -> Unit,
) {
    DisposableEffect(Unit) {
        onVisible(true)
        onDispose { onVisible(false) }
    }
    val tv = LocalModel.current?.tv == true
    CompositionLocalProvider(LocalTvFocusable provides on) {
        Row(horizontalArrangement = Arrangement.spacedBy(if (tv) 16.dp else 8.dp)) {
            pills.forEachIndexed { i, p ->
                val focus = rememberTvFocus()
                val c = if (focus.focused) Color.Black else Color.White
                val active = p.items.firstOrNull { it.second }?.first
                Row(
                    Modifier.then(if (i == 0 && requester != null) Modifier.focusRequester(requester) else Modifier)
                        .clip(RoundedCornerShape(50))
                        .background(if (focus.focused) Color.White else Color.White.copy(alpha = 0.16f))
                        .then(if (on) Modifier.tvClick(focus) { onClick?.invoke() } else Modifier)
                        .padding(horizontal = if (tv) 22.dp else 12.dp, vertical = if (tv) 10.dp else 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(if (tv) 10.dp else 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Lucide(p.icon, size = if (tv) 26.dp else 14.dp, tint = c)
                    Text(
                        if (active != null) "${p.title} · $active" else p.title,
                        maxLines = 1,
                        style = pm(if (tv) 24f else PmText.footnote, FontWeight.SemiBold, c),
                    )
                }
            }
        }
    }
}
