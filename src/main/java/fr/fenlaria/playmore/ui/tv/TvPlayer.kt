/*
 * Draws a TV playback overlay and turns remote-control keys into player actions. tvRemoteKeys
 * sends key presses to a TvRemote. In VOD mode the arrows and media keys seek; in live mode up and
 * down change channel. TvTransport layers a bottom gradient, the title block, a progress bar,
 * elapsed and remaining time and optional pills. Over the centre it adds a buffering spinner, a
 * paused play button, or the TvCenterControls row when a TvCenter is given. That row reports its
 * focus through busy, passes up and down to the TvCenter, and builds its buttons with TvRound.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.fenlaria.playmore.ui.Lucide
import fr.fenlaria.playmore.ui.Pill
import fr.fenlaria.playmore.ui.TrackPills
import fr.fenlaria.playmore.ui.pm
import kotlin.math.max

/** Vrai si la touche a été consommée pour contrôler le lecteur. */
fun tvRemoteKeys(e: KeyEvent, vod: Boolean, r: TvRemote): Boolean {
    // Only KeyDown triggers an action. The release of a confirm key still returns true, so the
    // matching key-up of a press that toggled playback is swallowed too; releases of other keys
    // return false.
    if (e.type != KeyEventType.KeyDown) return e.key == Key.DirectionCenter || e.key == Key.Enter || e.key == Key.NumPadEnter
    return when (e.key) {
        Key.DirectionCenter, Key.Enter, Key.NumPadEnter,
        Key.MediaPlayPause, Key.Spacebar -> { r.toggle(); true }
        // Play only starts and pause only stops: each toggles only from the other state.
        Key.MediaPlay -> { if (!r.playing()) r.toggle(); true }
        Key.MediaPause -> { if (r.playing()) r.toggle(); true }
        // Left and right seek 10 s in VOD. In live they only call show, but the key is still
        // consumed.
        Key.DirectionLeft -> { if (vod) r.seek(-10) else r.show(); true }
        Key.DirectionRight -> { if (vod) r.seek(10) else r.show(); true }
        // Rewind and fast-forward seek 30 s only in VOD. In live they are consumed with no action.
        Key.MediaRewind -> { if (vod) r.seek(-30); true }
        Key.MediaFastForward -> { if (vod) r.seek(30); true }
        // Up and down change channel only in live, up passing -1 and down passing +1. In VOD they
        // call show.
        Key.DirectionUp, Key.ChannelUp -> { if (!vod) r.zap(-1) else r.show(); true }
        Key.DirectionDown, Key.ChannelDown -> { if (!vod) r.zap(1) else r.show(); true }
        else -> false
    }
}

/**
 * Overlay TV : titre, barre de progression et horloge groupés tout en bas
 * (style player). Pendant un buffer, un gros spinner s'affiche au centre.
 */
@Composable
internal fun TvTransport(
    title: String,
    subtitle: String?,
    position: Long,
    duration: Long,
    playing: Boolean,
    loading: Boolean,
    live: Boolean,
    pills: List<Pill> = emptyList(),
    center: TvCenter? = null,
    requester: FocusRequester? = null,
    onPillClick: (() -> Unit)? = null,
    onPillVisible: (Boolean) -> Unit = {},
) {
    Box(Modifier.fillMaxSize()) {
        // The top 55% stays clear, then the gradient darkens to 80% black at the bottom so the
        // white text stays readable.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0.55f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.8f))))
        // At most one branch is drawn, and loading wins over the paused button.
        when {
            loading -> CircularProgressIndicator(
                Modifier.align(Alignment.Center).size(70.dp), color = Color.White, strokeWidth = 5.dp,
            )
            // Pause : gros bouton play central. Masqué quand les contrôles centraux,
            // qui portent déjà l'état play/pause, sont affichés.
            !playing && center == null -> Box(
                Modifier.align(Alignment.Center).size(130.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.Center,
            ) {
                Lucide("play-fill", size = 56.dp)
            }
        }
        // Drawn whenever center is given, regardless of the when above, and later in the Box, so
        // it sits above it.
        if (center != null) {
            TvCenterControls(center, playing, loading, Modifier.align(Alignment.Center))
        }
        // Bloc du bas ancré juste au-dessus de la safe-zone.
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(start = TvM.safeX, end = TvM.safeX, bottom = TvM.safeY),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Titre + sous-titre, à gauche.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (subtitle != null) {
                    Text(
                        subtitle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = pm(29f, FontWeight.Medium, Color.White.copy(alpha = 0.7f)),
                    )
                }
                Text(
                    title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = pm(36f, FontWeight.Bold),
                )
            }
            // Fraction of the bar to fill. Position 30000 with duration 120000 gives 0.25. A
            // duration of zero or below gives 0, and a position past the duration is clamped to 1.
            val progress = if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
            // Barre fine : épaisseur discrète, pleine largeur.
            Box(
                Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.3f)),
            ) {
                // fillMaxWidth(progress) paints that fraction of the track's width in solid white.
                Box(Modifier.fillMaxHeight().fillMaxWidth(progress).background(Color.White))
            }
            // Rangée : temps écoulé à gauche, restant à droite. En direct, badge
            // "EN DIRECT" devant le temps écoulé.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The "tnum" feature gives tabular digits of equal width, so the clock does not
                // shift sideways as it ticks.
                val timeStyle = pm(29f, FontWeight.Medium, Color.White.copy(alpha = 0.85f)).copy(fontFeatureSettings = "tnum")
                if (live) {
                    Text(
                        "EN DIRECT",
                        Modifier.clip(RoundedCornerShape(6.dp)).background(Color(0xFFFF3B30))
                            .padding(horizontal = 10.dp, vertical = 3.dp),
                        style = pm(22f, FontWeight.Bold),
                    )
                    Spacer(Modifier.width(14.dp))
                }
                // Elapsed time is shown even in live mode.
                Text(clockOf(position), style = timeStyle)
                Spacer(Modifier.weight(1f))
                // Remaining time appears only when a duration is known. Duration 120000 with
                // position 30000 shows "-1:30". If position exceeds duration, clockOf clamps the
                // value to "-0:00".
                if (duration > 0) Text("-" + clockOf(duration - position), style = timeStyle)
            }
            // Rangée de pastilles, au bas du bloc.
            if (pills.isNotEmpty()) TrackPills(pills, on = true, requester = requester, onClick = onPillClick, onVisible = onPillVisible)
        }
    }
}

/**
 * Truncates milliseconds to whole seconds and clamps negatives to zero. The hour field appears
 * only when it is non-zero: 3725000 gives "1:02:05", while 90500 gives "1:30" with unpadded
 * minutes.
 */
internal fun clockOf(ms: Long): String {
    val s = max(ms / 1000, 0L)
    val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}

/** Contrôles centraux : sauts -30/-10, lecture/pause, +10/+30 ; haut/bas sont relayés. */
@Composable
private fun TvCenterControls(c: TvCenter, playing: Boolean, loading: Boolean, modifier: Modifier) {
    // hasFocus is true while any button in the row is focused, so busy tells the TvCenter whether
    // the controls are in use.
    Row(
        modifier.onFocusChanged { c.busy(it.hasFocus) }.onKeyEvent { e ->
            when {
                // Up and down are consumed for every event type but act only on KeyDown. One press
                // calls up or down once, and focus never leaves the row through those keys.
                e.key == Key.DirectionUp -> { if (e.type == KeyEventType.KeyDown) c.up(); true }
                e.key == Key.DirectionDown -> { if (e.type == KeyEventType.KeyDown) c.down(); true }
                else -> false
            }
        },
        horizontalArrangement = Arrangement.spacedBy(58.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Buttons run from left to right as -30, -10, play/pause, +10, +30, matching the key seek
        // steps.
        TvRound("rotate-ccw", 92.dp, "30") { c.skip(-30) }
        TvRound("rotate-ccw", 92.dp, "10") { c.skip(-10) }
        // While loading, a 130 dp box takes the play button's place so the side buttons keep their
        // positions. In that state playFocus is attached to nothing.
        if (loading) {
            Box(Modifier.size(130.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    Modifier.size(70.dp), color = Color.White, strokeWidth = 5.dp,
                )
            }
        } else {
            // playFocus lets the TvCenter move focus onto the main button. The icon shows pause
            // while playing and play otherwise.
            TvRound(if (playing) "pause-fill" else "play-fill", 130.dp, null, Modifier.focusRequester(c.playFocus)) { c.toggle() }
        }
        TvRound("rotate-cw", 92.dp, "10") { c.skip(10) }
        TvRound("rotate-cw", 92.dp, "30") { c.skip(30) }
    }
}

/** Bouton rond (remontée TV) avec icône + libellé optionnel ("30", "10"). */
@Composable
private fun TvRound(icon: String, size: Dp, label: String?, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // rememberTvFocus holds the focus state that tvClick updates. A focused button gets a
    // translucent white disc behind its icon.
    val focus = rememberTvFocus()
    Box(
        modifier.size(size).clip(CircleShape)
            .background(if (focus.focused) Color.White.copy(alpha = 0.32f) else Color.Transparent)
            .tvClick(focus, onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is about 0.483 of the button size, so roughly 44.4 dp on the 92 dp buttons and
        // 62.8 dp on the 130 dp one.
        Lucide(icon, size = size * 0.42f * 1.15f)
        if (label != null) {
            // The label is stacked over the icon in the centre and nudged 2 dp down.
            Text(label, style = pm(22f, FontWeight.Bold), modifier = Modifier.offset(y = 2.dp))
        }
    }
}
