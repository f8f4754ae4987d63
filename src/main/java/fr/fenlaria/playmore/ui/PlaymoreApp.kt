/*
 * Builds the app's Compose root and its main screens. PlaymoreApp wraps everything in the theme
 * and in a density that may be scaled down. LoadingScreen animates the mark while a source loads.
 * AddSourceScreen collects a playlist link or Xtream login, or takes one from the computer sheet,
 * the demo or an account. MainShell keeps the current tab, a stack of pushed routes and a settings
 * flag, and reacts to requests the AppModel exposes (openMedia, tourTab, tutorialOpen, offer,
 * playing). Multiview and the player take over the whole shell, PremiumGate covers films and
 * series on Free, and PhoneTabBar draws the dock.
 */
package fr.fenlaria.playmore.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Kind
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.core.PlayRequest
import fr.fenlaria.playmore.core.SourceType
import fr.fenlaria.playmore.core.Titles

import kotlinx.coroutines.delay

/** Height the floating tab bar takes : the bar plus its bottom margin. */
val tabBarSpace = 62.dp + 21.dp

/** The app's root : the theme and the app-wide UI scale around the content. */
@Composable
fun PlaymoreApp(model: AppModel) {
    // App-wide UI scale. Off the TV, a screen narrower than 600dp is scaled down to a 430dp-wide
    // design, never above the natural density. Inheriting the density scales every sp and dp used below.
    val configuration = LocalConfiguration.current
    // The scale is worked out on every composition from the configuration, so it follows rotation
    // and window changes.
    val base = LocalDensity.current
    // Example: base density 2.75 and a 360dp smallest width gives 360 × 2.75 / 430 ≈ 2.30, so
    // 430dp of layout spans the 360dp screen. A 500dp width would give 3.20, and minOf keeps 2.75,
    // so the layout is never enlarged.
    val density = if (model.tv || configuration.smallestScreenWidthDp >= 600) base else {
        val target = 430f
        val factor = minOf(base.density, configuration.smallestScreenWidthDp * base.density / target)
        // fontScale is fixed at 1 here, so sp sizes scale with the same factor as dp and the
        // system font scale is not applied on scaled phones.
        Density(factor, 1f)
    }
    // The provider sits inside the theme, so every screen composed by PlaymoreAppContent measures
    // with the chosen density.
    PlaymoreTheme { CompositionLocalProvider(LocalDensity provides density) { PlaymoreAppContent(model)() } }
}

/** The launch screen : the Play More mark being drawn on, the error shown beneath if loading fails. */
@Composable
internal fun LoadingScreen(model: AppModel) {
    // With RepeatMode.Reverse, reveal runs 0 to 1 over 1300ms and then back to 0, so the mark is
    // drawn on and then withdrawn in a loop.
    val reveal by rememberInfiniteTransition(label = "logo").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1300, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "drawn"
    )
    // The error is read once per composition and captured by the Canvas lambda, so a new error
    // recomposes and redraws the mark complete and faded.
    val error = model.error
    // The mark path is built once and reused by every animation frame instead of being rebuilt
    // each draw.
    val mark = remember { playmoreMark() }
    Column(
        modifier = Modifier.fillMaxSize().padding(40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The canvas is 150dp on the TV and 76dp elsewhere.
        Canvas(modifier = Modifier.size(if (model.tv) 150.dp else 76.dp)) {
            // Fit the 495x400 design viewBox to the canvas, centred.
            val ratio = size.width / 495f
            // Only the width sets the ratio. Example: a 76-unit square gives ratio ≈ 0.1535, the
            // scaled height is about 61.4, so the mark is offset about 7.3 down and 0 across.
            translate(
                (size.width - 495f * ratio) / 2f,
                (size.height - 400f * ratio) / 2f
            ) {
                // The pivot is the origin, so after scaling the design's own coordinates line up
                // with the translated top-left corner.
                scale(ratio, ratio, pivot = Offset.Zero) {
                    // While the source is loading the mark is drawn gradually ; once it has failed both
                    // strokes are shown complete, faded down, the error shown beneath.
                    val progress = if (error == null) reveal else 1f
                    // A fresh PathMeasure and Path are made on each draw. getSegment copies the
                    // stretch from the start up to progress × measured length, starting with a
                    // move-to.
                    val measure = PathMeasure()
                    measure.setPath(mark, false)
                    val drawn = Path()
                    measure.getSegment(0f, measure.length * progress, drawn, true)
                    // Dividing by ratio cancels the scale, so the stroke is 2 canvas pixels times
                    // a factor clamped to 1..2. Example: a 76dp canvas at density 2.75 is about
                    // 209px, so 209 / 76 ≈ 2.75 is clamped to 2 and the stroke is 4px.
                    val weight = 2f / ratio * (size.width / 76f).coerceAtMost(2f).coerceAtLeast(1f)
                    drawPath(
                        drawn, Color.White,
                        style = Stroke(width = weight, cap = StrokeCap.Round, join = StrokeJoin.Round)
                    )
                    // The filled mark is drawn over the stroke. Its alpha follows progress while
                    // loading, so it fades in with the outline, and it stays at 0.35 once an error
                    // is shown.
                    drawPath(mark, Color.White.copy(alpha = if (error != null) 0.35f else progress))
                }
            }
        }
        // The message only appears on failure, 22dp below the mark and capped at 320dp wide so
        // long errors wrap.
        if (error != null) {
            Spacer(Modifier.height(22.dp))
            Text(
                error,
                color = Color(0xFFFF453A),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.widthIn(max = 320.dp)
            )
        }
    }
}

/** Sign-in and sign-up to your Play More account, or sign-out. */
@Composable
fun AccountForm(model: AppModel) {
    // The field values and the pairing flag live only in this composable's remembered state.
    // AppModel receives them only when a button is pressed.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showingPairing by remember { mutableStateOf(false) }
    val account = model.account
    // The pairing sheet stays composed while the flag is set. Dismissing it clears the flag, and a
    // pairing result goes to model.signInPaired.
    if (showingPairing) {
        PairSheet(
            onDismiss = { showingPairing = false },
            onPaired = { model.signInPaired(it) }
        )
    }
    // A non-null account shows the signed-in email and sign-out. Otherwise the sign-in form is
    // shown.
    if (account != null) {
        Text(
            "Connecté : ${account.email}",
            color = Pm.secondary,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(8.dp))
        PrimaryButton(
            "Se déconnecter du compte",
            action = { model.signOutAccount() },
            modifier = Modifier.fillMaxWidth()
        )
    } else {
        // On the TV, signing in by scanning a QR code comes first.
        if (model.tv) {
            // This button is composed only on the TV, where it comes before the e-mail fields.
            PrimaryButton(
                "Se connecter avec un QR code",
                systemImage = "qr-code",
                action = { showingPairing = true },
                modifier = Modifier.fillMaxWidth()
            )
            Text(
                "ou avec votre e-mail et votre mot de passe :",
                color = Pm.secondary,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // AccountForm has no layout of its own and emits straight into the caller's container, so
        // in AddSourceScreen these fields take that Column's 12dp spacing.
        OutlinedTextField(
            email,
            { email = it },
            Modifier.fillMaxWidth(),
            label = { Text("E-mail") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true
        )
        OutlinedTextField(
            password,
            { password = it },
            Modifier.fillMaxWidth(),
            label = { Text("Mot de passe") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
        Text(
            "Votre compte démarre avec 7 jours de Premium offerts, sans carte bancaire. " +
                "Au bout de 7 jours, il repasse en Free (direct, guide et une playlist) et " +
                "vous pouvez passer à Premium quand vous voulez.",
            color = Color(0xFFD9B87A),
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons share one rule: not busy and both fields non-blank. A field holding
            // only spaces counts as empty.
            val enabled = !model.accountBusy && email.isNotBlank() && password.isNotBlank()
            PrimaryButton(
                "Se connecter",
                action = { model.signInAccount(email, password) },
                modifier = Modifier.weight(1f),
                enabled = enabled
            )
            PrimaryButton(
                "Créer",
                action = { model.createAccount(email, password) },
                modifier = Modifier.weight(1f),
                enabled = enabled
            )
        }
    }
    // The busy line and the message sit outside the if/else, so they show whether or not an
    // account is signed in.
    if (model.accountBusy) {
        Text(
            "Un instant…",
            color = Pm.secondary,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    model.accountMessage?.let { message ->
        Text(message, color = Pm.secondary, style = MaterialTheme.typography.bodyMedium)
    }
}

/** The add-source screen : a playlist by link or Xtream login, sent from a computer, the demo playlist,
 *  or a Play More account. */
@Composable
internal fun AddSourceScreen(model: AppModel) {
    // These three fields are shared by manual entry and by the add-from-computer sheet, which
    // fills them before adding.
    var url by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var showingComputer by remember { mutableStateOf(false) }
    val tv = model.tv
    // One FocusRequester serves both AddFromComputerButton calls. The tv flag is fixed, so only
    // one of them is ever composed.
    val computerFocus = remember { FocusRequester() }
    // On the TV, hand the remote the add-from-computer button once the screen has laid out.
    if (tv) LaunchedEffect(Unit) {
        // The 300ms wait lets the layout settle first. runCatching swallows the exception
        // requestFocus throws when no focus target is attached yet.
        delay(300)
        runCatching { computerFocus.requestFocus() }
    }
    // The sheet overlays the screen while showingComputer is set and clears it on dismiss.
    if (showingComputer) {
        AddFromComputerSheet(
            onDismiss = { showingComputer = false },
            onReceived = { received ->
                // Fill the same fields manual entry uses, then add.
                url = received.url
                user = if (received.type == SourceType.XTREAM) received.username else ""
                pass = if (received.type == SourceType.XTREAM) received.password else ""
                model.add(url, user, pass, received.name)
            }
        )
    }
    // Bar padding and IME padding come before verticalScroll, so the keyboard shrinks the
    // scrolling area and the lower fields stay reachable. The final 24dp padding lies inside the
    // scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The gradient tile holding the logo mark.
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .size(104.dp)
                .clip(RoundedCornerShape(26.dp))
                .background(
                    Brush.verticalGradient(listOf(Color(0xFF2B2B2B), Color(0xFF0A0A0A)))
                ),
            contentAlignment = Alignment.Center
        ) {
            PlaymoreLogoMark(size = 58.dp)
        }
        Text(
            "Ajoutez votre playlist : un lien M3U, ou le serveur Xtream avec identifiant et mot de passe.",
            color = Pm.secondary
        )
        Spacer(Modifier.height(4.dp))
        // On the television the add-from-computer entry and the demo come before the fields.
        if (tv) {
            // On the TV this is the first focusable element, and it receives the delayed focus
            // request.
            AddFromComputerButton(Modifier.focusRequester(computerFocus)) { showingComputer = true }
            DemoLink(model)
            Spacer(Modifier.height(8.dp))
        }
        OutlinedTextField(
            url,
            { url = it },
            Modifier.fillMaxWidth(),
            label = { Text("Adresse M3U ou Xtream") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            singleLine = true
        )
        OutlinedTextField(
            user,
            { user = it },
            Modifier.fillMaxWidth(),
            label = { Text("Identifiant (optionnel)") },
            singleLine = true
        )
        OutlinedTextField(
            pass,
            { pass = it },
            Modifier.fillMaxWidth(),
            label = { Text("Mot de passe (optionnel)") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
        // The model's error is shown under the fields, so a failed load can be corrected in place.
        model.error?.let { message ->
            Text(
                message,
                color = MaterialTheme.colorScheme.error
            )
        }
        // Only the address is required. An empty identifier and password are still passed to
        // model.add.
        PrimaryButton(
            "Charger",
            action = { model.add(url, user, pass) },
            modifier = Modifier.fillMaxWidth(),
            enabled = url.isNotBlank()
        )
        // On the phone the add-from-computer entry and the demo sit below the fields.
        if (!tv) {
            // On the phone the same requester is attached here, but the focus request only runs on
            // the TV.
            AddFromComputerButton(Modifier.focusRequester(computerFocus)) { showingComputer = true }
            DemoLink(model)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "OU RETROUVEZ VOTRE COMPTE PLAYMORE",
            color = Pm.secondary,
            style = MaterialTheme.typography.labelSmall
        )
        // The account form is laid out as the last children of this scrolling Column.
        AccountForm(model)
    }
}

/** The link that opens the app on a sample playlist, through [AppModel.useDemo]. */
@Composable
private fun DemoLink(model: AppModel) {
    // Modifier order matters here. onFocusChanged sits before clickable, so it sees the focus of
    // the clickable node, and the pill background lights up when a TV remote lands on the link.
    var focused by remember { mutableStateOf(false) }
    Text(
        "Essayer avec une playlist de démonstration",
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(50))
            .background(if (focused) Color.White.copy(alpha = 0.15f) else Color.Transparent)
            .onFocusChanged { focused = it.isFocused }
            .clickable { model.useDemo() }
            .padding(vertical = 8.dp),
        textAlign = TextAlign.Center,
        style = PmText.subheadline.pm(color = if (focused) Color.White else Pm.secondary)
    )
}

/** The main shell : the tab's screen or the pushed page on top of it, with the dock at the bottom. */
@Composable
internal fun MainShell(model: AppModel, catalog: Catalog) {
    // Premium with films opens on Films, Premium with series on Séries, anything else on Live.
    var tab by remember {
        // remember computes the opening tab only once, so later changes to premium or to the
        // catalog do not move the user.
        mutableStateOf(
            when {
                model.premiumActive && catalog.hasMovies -> Tab.MOVIES
                model.premiumActive && catalog.hasSeries -> Tab.SERIES
                else -> Tab.LIVE
            }
        )
    }
    // The navigation stack : the tab's screen at the bottom, pushed page(s) on top.
    val stack = remember { androidx.compose.runtime.mutableStateListOf<Route>() }
    // This flag shows the settings sheet, which the Profile slot opens instead of switching tab.
    var settings by remember { mutableStateOf(false) }

    // The shell requires model.source to be set. It fails at once if it is composed without a
    // source.
    val src = model.source!!
    // Live media always open their detail page. Other kinds are pushed only when
    // model.requireVod() returns true.
    val open: (Media) -> Unit = { if (it.kind == Kind.LIVE || model.requireVod()) stack.add(Route.Detail(it)) }

    // Open the media the model was asked to show, then clear the request.
    LaunchedEffect(model.openMedia) {
        // The request is cleared even when the id is not in the catalog. Clearing it restarts this
        // effect with null, which does nothing.
        val id = model.openMedia
        if (id != null) {
            catalog.find(id)?.let(open)
            model.openMedia = null
        }
    }

    // A category opens its own screen on the stack.
    val category: (Kind, String?) -> Unit = { k, name -> stack.add(Route.Category(k, name)) }

    // The tutorial closes the settings.
    LaunchedEffect(model.tutorialOpen) { if (model.tutorialOpen) settings = false }
    // The tour names a tab : switch to it, with the stack and the settings closed.
    LaunchedEffect(model.tourTab) {
        // The name is matched against the lowercased enum names. Example: "movies" selects
        // Tab.MOVIES, and an unknown name changes nothing.
        val named = model.tourTab
        if (named != null) {
            Tab.entries.firstOrNull { it.name.lowercase() == named }?.let {
                stack.clear()
                settings = false
                tab = it
            }
        }
        // The name is cleared only when no tutorial is open at this moment. While the tour runs
        // the value stays as it was set.
        if (!model.tutorialOpen) model.tourTab = null
    }

    // Multiview and the player each replace the whole shell.
    if (model.multiview.open) {
        // These early returns come after all remember calls, so the tab, the stack and the
        // settings flag survive while multiview or the player is shown. The back handler, dock and
        // sheets are not composed meanwhile.
        MultiviewScreen(model, catalog)
        return
    }
    // A non-null request shows the player, and closing it sets playing back to null, which returns
    // to this shell.
    model.playing?.let { request ->
        PlayerScreen(
            request = request,
            source = src,
            catalog = catalog,
            model = model,
            onClose = { model.playing = null }
        )
        return
    }

    // Back pops the top route only while something is pushed. With an empty stack the handler is
    // disabled and back goes to other handlers.
    BackHandler(enabled = stack.isNotEmpty()) { stack.removeAt(stack.lastIndex) }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // Only the top route is composed. Routes below it are rebuilt when they return to the top.
        when (val top = stack.lastOrNull()) {
            is Route.Detail -> key(top.media.key, stack.size) {
                // play records the media key through model.touch when the request carries one,
                // then sets playing, which hands the screen to the player on the next composition.
                val media = top.media
                DetailScreen(
                    source = src,
                    media = media,
                    catalog = catalog,
                    storage = model.storage,
                    isSaved = model.myList.contains(media.key),
                    onToggleList = { model.toggleMyList(media.key) },
                    onBack = { stack.removeAt(stack.lastIndex) },
                    play = { r -> r.mediaKey?.let(model::touch); model.playing = r },
                    open = open,
                    openCategory = { category(media.kind, it) },
                    openPerson = { n, photo -> stack.add(Route.Person(n, photo)) }
                )
            }
            is Route.Category -> key(top, stack.size) {
                CategoryScreen(
                    catalog = catalog,
                    route = top,
                    onBack = { stack.removeAt(stack.lastIndex) },
                    onOpen = open
                )
            }
            is Route.Person -> key(top, stack.size) {
                PersonScreen(
                    name = top.name,
                    photo = top.photo,
                    catalog = catalog,
                    onBack = { stack.removeAt(stack.lastIndex) },
                    onOpen = open
                )
            }
            // With nothing pushed, the selected tab decides the screen.
            null -> when (tab) {
                // A live channel plays directly, with no detail page. Its request id is "live:"
                // plus the channel id and its title is the cleaned channel name.
                Tab.LIVE -> LiveScreen(
                    catalog = catalog,
                    source = src,
                    myList = model.myList,
                    onToggleFavorite = { model.toggleMyList(liveKey(it)) },
                    onPlay = {
                        model.playing = PlayRequest(
                            key = "live:${it.id}",
                            url = it.url,
                            title = Titles.clean(it.name, false),
                            live = true,
                            channel = it
                        )
                    }
                )
                // Films and series go through PremiumGate. Live and search do not.
                Tab.MOVIES -> PremiumGate(model) {
                    HomeScreen(
                        catalog = catalog,
                        kind = Kind.MOVIE,
                        src = src,
                        myList = model.myList,
                        recents = model.recents,
                        storage = model.storage,
                        onOpen = open,
                        onCategory = { category(Kind.MOVIE, it) }
                    )
                }
                Tab.SERIES -> PremiumGate(model) {
                    HomeScreen(
                        catalog = catalog,
                        kind = Kind.SERIES,
                        src = src,
                        myList = model.myList,
                        recents = model.recents,
                        storage = model.storage,
                        onOpen = open,
                        onCategory = { category(Kind.SERIES, it) }
                    )
                }
                // Channels found by search build the same live request as the Live tab.
                Tab.SEARCH -> SearchScreen(
                    catalog = catalog,
                    source = src,
                    open = open,
                    onPlayChannel = {
                        model.playing = PlayRequest(
                            key = "live:${it.id}",
                            url = it.url,
                            title = Titles.clean(it.name, false),
                            live = true,
                            channel = it
                        )
                    }
                )
                // Profile opens the settings sheet instead of a tab.
                Tab.PROFILE -> Unit
            }
        }

        // The dock is drawn after the content, so it floats above it. Each slot's tour target is
        // "dock:" plus the lowercased tab name, for example "dock:live".
        PhoneTabBar(
            selected = Tab.entries.indexOf(tab),
            icons = Tab.entries.map { it.icon },
            modifier = Modifier.align(Alignment.BottomCenter),
            targets = Tab.entries.map { "dock:${it.name.lowercase()}" },
            onSelect = {
                if (Tab.entries[it] == Tab.PROFILE) settings = true
                else {
                    // Choosing any tab, even the current one, clears the stack, so it also acts as
                    // a return to that tab's root.
                    stack.clear()
                    tab = Tab.entries[it]
                }
            }
        )

        if (settings) {
            // The settings sheet and the offer's paywall sheet have separate flags and can both be
            // composed at once.
            SettingsSheet(model = model, source = src, catalog = catalog, onDismiss = { settings = false })
        }
        // The paywall, opened with the offer's message.
        model.offer?.let { offer ->
            SettingsSheet(
                model = model,
                source = src,
                catalog = catalog,
                initialPage = Page.PAYWALL,
                paywallTitle = offer,
                onDismiss = { model.offer = null }
            )
        }

        // The tour is drawn only while settings are closed. It also closes settings itself through
        // the tutorialOpen effect above.
        if (model.tutorialOpen && !settings) TutorialTour(model, false)
    }
}

/** Premium's content (films, series, trailers) behind Free reads as a paywall, not emptiness. */
@Composable
fun PremiumGate(model: AppModel, content: @Composable () -> Unit) {
    // With Premium the content is shown unchanged. Otherwise a centred crown, text and upgrade
    // button take its place.
    if (model.premiumActive) content() else Column(
        Modifier.fillMaxSize().padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center
    ) {
        Lucide("crown", null, 40.dp, Color(0xFFD9B87A))
        Spacer(Modifier.height(16.dp))
        Text(
            "Les films et les séries de votre playlist, avec leurs bandes-annonces, les photos des acteurs et les sous-titres français, sont réservés à Premium.",
            color = Pm.secondary, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.widthIn(max = 440.dp)
        )
        Spacer(Modifier.height(20.dp))
        // The button sets model.offer to the same text. MainShell sees the non-null offer and
        // opens SettingsSheet on Page.PAYWALL with that text as its title.
        PrimaryButton(
            "Passer à Premium",
            action = { model.offer = "Les films et les séries de votre playlist, avec leurs bandes-annonces, les photos des acteurs et les sous-titres français, sont réservés à Premium." },
            modifier = Modifier.widthIn(max = 320.dp).fillMaxWidth()
        )
    }
}

/** The phone tab bar : the icons in one floating pill, with a darker pill sliding under the chosen one. */
@Composable
fun PhoneTabBar(
    selected: Int,
    icons: List<String>,
    modifier: Modifier = Modifier,
    /** Tour target names, one per icon. */
    targets: List<String>? = null,
    onSelect: (Int) -> Unit
) {
    // The bottom inset is read here as a Dp, so the margin below can shrink as the navigation bar
    // grows.
    val insets = androidx.compose.foundation.layout.WindowInsets.navigationBars
    val bottomInset = insets.asPaddingValues().calculateBottomPadding()
    // navigationBarsPadding already adds the full inset, and the extra margin is 21dp less 0.6 of
    // the inset, at least 6dp. Examples: no inset gives 21dp, matching tabBarSpace; 24dp gives 24
    // + 6.6; 48dp gives 48 + 6. The shadow is applied before clip, so it is not clipped away.
    Box(
        modifier
            .navigationBarsPadding()
            // Lift the pill by 21dp less most of the navigation bar inset, never less than 6dp.
            .padding(bottom = (21.dp - bottomInset * 0.6f).coerceAtLeast(6.dp))
            .padding(horizontal = 21.dp)
            .fillMaxWidth()
            .height(62.dp)
            .shadow(18.dp, RoundedCornerShape(50), ambientColor = Color.Black, spotColor = Color.Black)
            .clip(RoundedCornerShape(50))
            .background(Color(0xFF202020).copy(alpha = 0.86f))
            .border(
                1.dp,
                Brush.verticalGradient(
                    listOf(Color.White.copy(alpha = 0.28f), Color.White.copy(alpha = 0.04f), Color.White.copy(alpha = 0.14f))
                ),
                RoundedCornerShape(50)
            )
    ) {
        androidx.compose.foundation.layout.BoxWithConstraints(Modifier.fillMaxSize()) {
            // Each icon gets an equal share of the width. Example: 348dp and 5 icons give 69.6dp
            // slots, and index 2 targets 139.2 + (69.6 − 77) / 2 = 135.5dp.
            val slot = maxWidth / icons.size
            // A damping ratio below 1 lets the pill overshoot slightly before settling on its
            // slot.
            val pillOffset by animateDpAsState(
                targetValue = slot * selected + (slot - 77.dp) / 2,
                animationSpec = spring(dampingRatio = 0.78f, stiffness = 380f),
                label = "pill"
            )
            // The selection pill, sliding on a spring from slot to slot.
            Box(
                Modifier
                    .offset(pillOffset.coerceIn(4.dp, maxWidth - 81.dp), 4.dp)
                    .size(width = 77.dp, height = 54.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color(0xFF0A0A0A))
            )
            // The Row comes after the pill in the Box, so the icons draw over it. Weight 1f gives
            // each icon the same slot width used for the pill.
            Row(Modifier.fillMaxSize()) {
                // The interaction source is remembered by position inside the loop, and passing
                // indication = null removes the ripple. A slot with no entry in targets gets no
                // tour modifier.
                icons.forEachIndexed { index, icon ->
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            // A named slot is a spot the tour can point at.
                            .then(targets?.getOrNull(index)?.let { Modifier.tourTarget(it) } ?: Modifier)
                            // A tap selects the slot's tab, without a ripple.
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) { onSelect(index) },
                        contentAlignment = Alignment.Center
                    ) {
                        // Every icon is drawn in the same near-white whether selected or not. Only
                        // the sliding pill marks the choice.
                        Lucide(icon, null, 24.dp, Color(0xFFF9F9F9))
                    }
                }
            }
        }
    }
}
