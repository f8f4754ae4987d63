/*
 * Shows a title's artwork with a muted YouTube loop over it, a sound toggle, and a carousel of video
 * cards that open fullscreen playback. Both the loop and the fullscreen player use the same
 * WebView factory, and every WebView is torn down when Compose releases it. For the loop, an HTML
 * page built from the video id loads the YouTube iframe API and posts integer codes to a
 * JavaScript interface named "pm". The loop keeps the WebView transparent until the page reports
 * real progress, then fades it in over the artwork and reports playback through callbacks. The
 * carousel keeps the tapped video in state, and a non-null value shows the fullscreen dialog.
 */
package fr.fenlaria.playmore.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import fr.fenlaria.playmore.core.DetailVideo

/** Scale applied to the loop player, so its edges and corners crop away. */
private const val CLEAR_OF_BUTTONS = 1.2

/** Base URL the player pages are loaded under. */
private const val YT_ORIGIN = "https://app.example"

/**
 * A WebView configured for the privacy-enhanced YouTube player: JavaScript and DOM
 * storage on, no cookies, no autoplay gate, a cache-free load each time. [interactive]
 * leaves touches to reach the player's own controls; otherwise every touch is swallowed.
 */
@SuppressLint("SetJavaScriptEnabled")
private fun youtubeWebView(context: Context, interactive: Boolean): WebView =
    object : WebView(context) {
        // When not interactive, the short-circuit returns false without calling super, so the page
        // never sees the touch and the event is reported as unhandled.
        override fun dispatchTouchEvent(event: MotionEvent): Boolean =
            interactive && super.dispatchTouchEvent(event)
    }.apply {
        // A black background keeps the view from showing WebView's default white before the page
        // paints.
        setBackgroundColor(android.graphics.Color.BLACK)
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // The loop page starts playback on its own with no user tap, so the gesture requirement
        // has to be off.
        settings.mediaPlaybackRequiresUserGesture = false
        // Each load skips the HTTP cache, so the player scripts are fetched fresh every time.
        settings.cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE
        // The cookie switch on CookieManager is process-wide, so it turns cookies off for every
        // WebView in the app, not just this one.
        CookieManager.getInstance().setAcceptCookie(false)
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
        webChromeClient = WebChromeClient()
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        // A non-interactive view also gives up clicks and focus, so it can never take input focus
        // away from the Compose UI around it.
        if (!interactive) {
            isClickable = false
            isFocusable = false
            isFocusableInTouchMode = false
        }
    }

/** Stops playback and drops the WebView, so leaving a page never keeps audio alive. */
private fun WebView.tearDown() {
    // Removing the interface first means the blank load that follows starts a page with no "pm"
    // bridge, so late posts from the player have nowhere to go.
    removeJavascriptInterface("pm")
    loadUrl("about:blank")
    clearCache(true)
    // destroy comes last because the WebView cannot be used after it.
    destroy()
}

/**
 * Artwork with a YouTube loop drawn over it. Without a [videoId] only the artwork shows;
 * the artwork also stays visible behind the loop until the loop is revealed. Playback
 * start and stop are reported through [onPlaying], a failed [videoId] through [onFailed].
 */
@Composable
fun ArtworkWithTrailer(
    artworkUrl: String?,
    title: String,
    videoId: String?,
    modifier: Modifier = Modifier,
    muted: Boolean = true,
    dim: Boolean = true,
    onPlaying: (Boolean) -> Unit = {},
    onFailed: (String) -> Unit = {},
) {
    // Earliest moment the loop may fade in.
    val revealAt = remember { System.currentTimeMillis() + 1500 }
    // A new video starts hidden; only the player's own play confirmation reveals it.
    LaunchedEffect(videoId) { onPlaying(false) }

    // Children draw in order, so the artwork sits underneath and the loop, while it is
    // transparent, lets the artwork show through.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Artwork(artworkUrl, title, Modifier.fillMaxSize(), dim = dim)
        // With a null videoId no WebView is created at all.
        videoId?.let {
            YouTubeLoop(it, muted, revealAt, onPlaying, onFailed, Modifier.fillMaxSize())
        }
    }
}

/**
 * The sound toggle drawn over the trailer — a dark circle with a Lucide speaker that
 * swaps state on tap.
 */
@Composable
fun TrailerSoundButton(muted: Boolean, modifier: Modifier = Modifier, onToggle: () -> Unit) {
    // A 36 dp circle filled with 60 % black, so the icon stays readable over any frame of the
    // video.
    Box(
        modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.6f))
            .pressable(onToggle),
        contentAlignment = Alignment.Center,
    ) {
        // The icon shows the current state: a crossed speaker while muted, a speaker with waves
        // while sound is on.
        Lucide(if (muted) "volume-x" else "volume-2", size = 16.dp)
    }
}

/** The page the WebView loads for a loop: the player is scaled up by [CLEAR_OF_BUTTONS]
 * so its edges crop away, its UI is switched off as far as the API allows, and player
 * events are reported to the "pm" interface. */
private fun loopPage(videoId: String, muted: Boolean): String = """
<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
<link rel="preconnect" href="https://www.youtube-nocookie.com"><link rel="preconnect" href="https://www.youtube.com">
<style>html,body{margin:0;height:100%;overflow:hidden;background:#000}
#p{position:absolute;top:50%;left:50%;width:177.78vh;height:100vh;min-width:100%;min-height:56.25vw;transform:translate(-50%,-50%) scale($CLEAR_OF_BUTTONS)}</style>
</head><body><div id="p"></div>
<script src="https://www.youtube.com/iframe_api"></script>
<script>
var player, wantMuted = $muted;
function post(v){ if (window.pm) pm.post(v) }
function onYouTubeIframeAPIReady(){
  player = new YT.Player('p', {videoId:'$videoId', host:'https://www.youtube-nocookie.com',
    playerVars:{autoplay:1, mute:1, controls:0, playsinline:1, rel:0, iv_load_policy:3, disablekb:1, fs:0, modestbranding:1},
    events:{
      onReady:function(e){ e.target.mute(); e.target.playVideo() },
      onStateChange:function(e){ post(e.data); if (e.data == 1) { if (!wantMuted) e.target.unMute(); watch() } },
      onError:function(e){ post(-1000 - e.data); post(-2) }
    }});
}
var told = false
function watch(){
  if (told) return
  var t = setInterval(function(){
    if (player.getCurrentTime() >= 1.2) { told = true; clearInterval(t); post(10) }
  }, 100)
}
function setMuted(m){ wantMuted = m; if (player && player.mute) { m ? player.mute() : player.unMute() } }
</script></body></html>
"""

/**
 * Plays one video in a hidden WebView and shows it only after the page posts code 10, which it
 * sends once playback has passed 1.2 s. Code -2 (after an error) and code 0 (playback ended) hide
 * the view again, and codes at or below -1000 report the failing video id.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun YouTubeLoop(
    videoId: String,
    muted: Boolean,
    revealAt: Long,
    onPlaying: (Boolean) -> Unit,
    onFailed: (String) -> Unit,
    modifier: Modifier,
) {
    // Callbacks and per-video state live in a holder refreshed every recomposition, so
    // the (once-built) JavascriptInterface and listeners always see current lambdas.
    val state = remember { LoopState() }
    // These assignments run on every recomposition, so a JS callback always calls the newest
    // lambdas and reads the newest revealAt.
    state.playing = onPlaying
    state.failed = onFailed
    state.revealAt = revealAt
    // JavascriptInterface methods are called on a WebView background thread, so all view and
    // callback work is posted to this main-thread handler.
    val uiHandler = remember { Handler(Looper.getMainLooper()) }
    // Drops pending reveal callbacks when the loop leaves composition.
    DisposableEffect(Unit) { onDispose { uiHandler.removeCallbacksAndMessages(null) } }

    // factory builds the WebView once. update runs right after it and again on each recomposition,
    // and it loads the page the first time because state.id does not yet match.
    AndroidView(
        modifier = modifier,
        factory = { context ->
            youtubeWebView(context, interactive = false).apply {
                // The view fills its parent. The Modifier passed in sets the size.
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                // Hidden until we know it's actually playing; stays hidden on failure.
                alpha = 0f
                // Every player state change is posted as-is. Code 10 is posted once after 1.2 s of
                // playback, and an error posts -1000 minus the YouTube error code, followed by -2.
                // Codes not matched in the when below, such as 1 or 2, do nothing.
                addJavascriptInterface(object {
                    @JavascriptInterface
                    fun post(code: Int) {
                        // post runs off the main thread, so the decision is handed to the main
                        // thread before it touches alpha or calls the callbacks.
                        uiHandler.post {
                            when {
                                // The shown flag makes repeated 10s a no-op. For example, with
                                // revealAt at t0+1500 and code 10 at t0+900, wait is 600 ms; if it
                                // arrives at t0+2000, wait is coerced up to 0.
                                code == 10 && !state.shown -> {
                                    state.shown = true
                                    // Fade in no sooner than revealAt.
                                    val wait = (state.revealAt - System.currentTimeMillis())
                                        .coerceAtLeast(0L)
                                    // A fade of 450 ms, and only then playing(true), so the caller
                                    // learns of playback when the loop is about to be visible.
                                    uiHandler.postDelayed({
                                        animate().alpha(1f).setDuration(450L).start()
                                        state.playing(true)
                                    }, wait)
                                }
                                // -2 always follows an error, and 0 is the player's ended state.
                                // Either one fades the view out over the artwork in 400 ms and
                                // resets shown.
                                code == -2 || code == 0 -> {
                                    state.shown = false
                                    animate().alpha(0f).setDuration(400L).start()
                                    state.playing(false)
                                }
                                // For example, YouTube error 150 arrives as -1150. Only the
                                // current id is passed to failed, not the code, and nothing
                                // happens while id is null.
                                code <= -1000 -> state.id?.let(state.failed)
                            }
                        }
                    }
                }, "pm")
            }
        },
        update = { webView ->
            if (state.id != videoId) {
                // A new video resets shown and records the mute state that is baked into the new
                // page, so the mute branch does not fire again for the same value.
                state.id = videoId; state.shown = false; state.muted = muted
                // Any fade still running is cancelled and the view is hidden at once, so the old
                // video never shows while the new one loads.
                webView.animate().cancel(); webView.alpha = 0f
                // The base URL becomes the page's origin, the same origin the fullscreen embed
                // passes to YouTube.
                webView.loadDataWithBaseURL(YT_ORIGIN, loopPage(videoId, muted), "text/html", "utf-8", null)
            } else if (state.muted != muted) {
                state.muted = muted
                // A mute change for the same video goes through setMuted instead of a reload, so
                // playback keeps its position. setMuted also stores wantMuted, which the playing
                // handler uses if the player isn't ready yet.
                webView.evaluateJavascript("setMuted($muted)", null)
            }
        },
        onRelease = { it.tearDown() },
    )
}

// --- Video carousel --------------------------------------------------------------

/**
 * "Vidéos" carousel over a title's videos: a horizontally scrolling row of landscape
 * cards — YouTube thumbnail, play badge, label. Tapping opens [VideoSheet]. Renders
 * nothing when the title has no videos.
 */
@Composable
fun VideoShelf(videos: List<DetailVideo>, modifier: Modifier = Modifier) {
    // An empty list emits nothing, not even the heading.
    if (videos.isEmpty()) return
    // The tapped video. While it is non-null the fullscreen sheet is shown.
    var open by remember { mutableStateOf<DetailVideo?>(null) }
    // The gutter is read here, in composition, so the layout lambda below only converts it to
    // pixels.
    val gutter = M.gutter
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text("Vidéos", style = PmText.title3.pm(FontWeight.Bold))
        LazyRow(
            // Widened by the gutter on both sides so the row bleeds to the screen edges;
            // the content padding restores the inset.
            modifier = Modifier.layout { measurable, constraints ->
                val gutterPx = gutter.roundToPx()
                // The row is measured wider than allowed by one gutter per side. For example, with
                // a max width of 360 px and a 16 px gutter, it is measured at 392 px.
                val placeable = measurable.measure(
                    constraints.copy(maxWidth = constraints.maxWidth + 2 * gutterPx)
                )
                // The row reports its width minus both gutters (392 becomes 360) and is placed 16
                // px to the left, so it spans from -16 to 376 and bleeds past both edges.
                layout(placeable.width - 2 * gutterPx, placeable.height) {
                    placeable.place(-gutterPx, 0)
                }
            },
            contentPadding = PaddingValues(horizontal = gutter),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Items are keyed by video id. Lazy-list keys must be unique, so the list may not hold
            // two videos with the same id.
            items(videos, key = { it.id }) { video ->
                VideoCard(video) { open = video }
            }
        }
    }
    // The sheet is composed after the column. Closing it sets open back to null, which removes the
    // dialog.
    open?.let { video -> VideoSheet(video) { open = null } }
}

/**
 * A fixed 16:9 card for one video. It is 230 dp wide when M.compact is set and 300 dp otherwise,
 * so 129.375 dp or 168.75 dp tall. Tapping it calls onClick.
 */
@Composable
private fun VideoCard(video: DetailVideo, onClick: () -> Unit) {
    // Clipped card with the label overlaid at the bottom.
    val width = if (M.compact) 230.dp else 300.dp
    // clip comes before background, so the black fill takes the rounded shape.
    Box(
        Modifier
            .size(width, width * 9f / 16f)
            .clip(RoundedCornerShape(14.dp))
            .background(Color.Black)
            .pressable(onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // Placeholder tint underneath the YouTube thumbnail.
        Box(Modifier.fillMaxSize().background(Color.White.copy(alpha = 0.08f)))
        // The thumbnail URL is built from the video id and cropped to fill the card. Until it
        // loads, or if it fails, the tint box underneath shows.
        AsyncImage(
            model = "https://i.ytimg.com/vi/${video.id}/mqdefault.jpg",
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // A centred play badge at 90 % white, drawn over the thumbnail.
        Lucide("play-fill", Modifier.align(Alignment.Center), size = 26.dp, tint = Color.White.copy(alpha = 0.9f))
        // The label is kept to one ellipsized line, and its shadow keeps it readable over bright
        // thumbnails.
        Text(
            video.label,
            Modifier.align(Alignment.BottomStart).padding(10.dp),
            style = PmText.subheadline.pm(FontWeight.Bold).copy(shadow = Shadow(Color.Black.copy(alpha = 0.6f), blurRadius = 8f)),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Fullscreen YouTube playback with the player's own controls, in the same
 * privacy-enhanced WebView as the loops, just interactive. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun VideoSheet(video: DetailVideo, onClose: () -> Unit) {
    // Fullscreen dialog with its own close control.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // A black backdrop, so gaps left by the system-bar padding are black.
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The WebView lives only while the dialog is open. onRelease tears it down, so closing
            // the sheet stops playback.
            AndroidView(
                factory = { context ->
                    youtubeWebView(context, interactive = true).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        // The page is a plain embed iframe, not the iframe API, and no "pm"
                        // interface is added, so this player reports nothing back. The origin
                        // parameter matches the base URL the page is loaded under.
                        loadDataWithBaseURL(
                            YT_ORIGIN,
                            """
                            <!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
                            <style>html,body{margin:0;height:100%;background:#000}iframe{position:absolute;inset:0;width:100%;height:100%;border:0}</style></head>
                            <body><iframe src="https://www.youtube-nocookie.com/embed/${video.id}?autoplay=1&playsinline=1&rel=0&modestbranding=1&origin=$YT_ORIGIN" allow="autoplay; fullscreen; picture-in-picture" allowfullscreen></iframe></body></html>
                            """.trimIndent(),
                            "text/html", "utf-8", null,
                        )
                        // The WebView is marked important for accessibility, so the player's own
                        // controls are exposed to accessibility services.
                        importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_YES
                    }
                },
                modifier = Modifier.fillMaxSize().systemBarsPadding(),
                onRelease = { it.tearDown() },
            )
            // The close button is declared after the WebView, so it draws on top of it.
            // systemBarsPadding keeps it clear of the status bar.
            Box(
                Modifier
                    .systemBarsPadding()
                    .padding(16.dp)
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.55f))
                    .pressable(onClose),
                contentAlignment = Alignment.Center,
            ) {
                // An 18 dp cross in a 40 dp circle.
                Lucide("x", size = 18.dp)
            }
        }
    }
}
