/*
 * Shows up to four live channels in a 2×2 grid, driven by the Multiview state held in AppModel.
 * Each recomposition calls multiviewSync, which compares slot channel ids with a remembered ids
 * array. It creates or releases one ExoPlayer per slot and gives sound only to the focused slot.
 * Slot renders each player, or an empty "add" tile, and stores its index in picking. That opens
 * ChannelPicker, whose choice goes to multiview.set and is picked up by the next sync. Two
 * DisposableEffects set up landscape with hidden bars on entry, then restore or suspend it and
 * release every player on exit.
 */
package fr.fenlaria.playmore.ui

import android.content.Context
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.MediaItem
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Kind
import fr.fenlaria.playmore.core.LiveItem
import fr.fenlaria.playmore.core.Multiview
import fr.fenlaria.playmore.core.Net
import fr.fenlaria.playmore.core.Titles

/**
 * Multivue — jusqu’à 4 flux en direct dans une grille 2×2. Seule la cellule
 * **focalisée** a le son ; les autres sont **muettes**. Un avertissement
 * s’affiche quand le nombre de chaînes actives dépasse les connexions
 * autorisées par l’abonnement.
 *
 * L’écran force le **paysage** sur téléphone et masque les barres système.
 */
@Composable
fun MultiviewScreen(model: AppModel, catalog: Catalog) {
    val multiview = model.multiview
    val ctx = LocalContext.current
    // The cast requires the hosting context to be a ComponentActivity; any other context throws
    // ClassCastException before anything is drawn.
    val activity = ctx as ComponentActivity
    // Index (0–3) of the slot whose channel picker is open; null means no picker is shown.
    val picking = remember { mutableStateOf<Int?>(null) }

    // Always enabled, so back closes the multiview instead of reaching handlers further out.
    BackHandler(enabled = true) { multiview.close() } // Fermer la multiview
    // Keyed on Unit, so the orientation and system-bar changes run once on entry, and onDispose
    // runs once when the screen leaves composition.
    DisposableEffect(Unit) {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // Only phones are forced; sensor landscape still lets the device flip between the two
        // landscape directions, while TV keeps its current orientation.
        if (!model.tv) activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        controller.hide(WindowInsetsCompat.Type.systemBars()) // Cache tout
        onDispose {
            // When leaving for picture-in-picture or for a stage other than App, the multiview is
            // suspended and orientation and bars are left untouched; only a normal exit restores
            // portrait (landscape on TV) and shows the system bars again.
            if (model.inPiP || model.stage != Stage.App) {
                model.multiview.suspend()
            } else {
                // Orientation
                activity.requestedOrientation =
                    if (model.tv) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                // Bars
                controller.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    // Lecteurs synchronisés sur les slots — un ExoPlayer par chaîne, libéré
    // quand son slot est vidé ou changé.
    val players = remember { arrayOfNulls<ExoPlayer>(4) }
    // Parallel to players: ids[i] is the channel id that players[i] was built for, and it is the
    // baseline multiviewSync diffs against. Both arrays survive recomposition through remember.
    val ids = remember { arrayOfNulls<String>(4) }
    // Runs in the composition body, so it repeats on every recomposition of this screen; players
    // are only rebuilt for slots whose id changed.
    multiviewSync(multiview, ids, players, ctx)
    // Releases every live player when the screen leaves composition and nulls the entries, so no
    // released player stays reachable through the array.
    DisposableEffect(Unit) {
        onDispose {
            players.forEach { it?.release() }
            players.indices.forEach { players[it] = null }
        }
    }

    // Grille 2×2, calée 16:9, centrée sur l’écran.
    // La clé (chaînes des slots + focus) fait recréer les vues vidéo des
    // tuiles quand elle change.
    val viewKey = multiview.slots.map { it?.id } to multiview.focus
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        BoxWithConstraints(Modifier.fillMaxSize().padding(horizontal = 8.dp)
        ) {
            val gap = 8.dp
            val header = 64.dp
            // The header and three gaps are removed from the height, and the rest is split over
            // two rows. With a 400dp maxHeight: (400 − 64 − 24) / 2 = 156dp per row.
            val videoHeight = (maxHeight - header - gap * 3) / 2
            // Tile width is the smaller of the width bound and the 16:9 width of a row. With
            // maxWidth 800dp: (800 − 24) / 2 = 388, and 156 × 16 / 9 ≈ 277.3. So tiles are about
            // 277×156dp, limited by height.
            val tile = minOf((maxWidth - gap * 3) / 2, videoHeight * 16f / 9f)

            Column(
                Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Row(
                    Modifier.fillMaxWidth().height(header).padding(horizontal = gap),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier.size(40.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.16f))
                            .pressable { multiview.close() },
                        contentAlignment = Alignment.Center
                    ) { Lucide("x", size = 18.dp) }
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.Start) {
                        Text("Multivue", style = pm(PmText.headline, FontWeight.SemiBold))
                        val maxConnections = catalog.maxConnections
                        // The warning needs a known limit; a null maxConnections always shows the
                        // sound hint instead. For example, a limit of 2 with 3 active channels
                        // shows the warning.
                        if (maxConnections != null && multiview.active > maxConnections) {
                            // Plural wording only when the limit is above one, so a limit of 1
                            // reads "1 connexion".
                            val suffix = if (maxConnections > 1) " connexions : au-delà," +
                                    " votre fournisseur peut couper des chaînes."
                            else " connexion : au-delà, votre fournisseur peut couper des chaînes."
                            Text("Votre abonnement autorise $maxConnections$suffix",
                                maxLines = 2,
                                style = pm(PmText.caption2, color = Color(0xFFFF9F0A)))
                        } else
                            Text("Touchez une chaîne pour entendre son son.",
                            style = pm(PmText.caption2, color = Pm.secondary))
                    }
                }

                // Espaceur poussant la grille au centre du corps restant
                Spacer(Modifier.weight(1f))
                // Two rows of two; i = row * 2 + col puts slots 0 and 1 on top and slots 2 and 3
                // below, matching the slot indices used by multiviewSync.
                repeat(2) { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(gap),
                        verticalAlignment = Alignment.Top) {
                        repeat(2) { col ->
                            val i = row * 2 + col
                            // onPick opens the picker for this index. The full-screen callback
                            // first closes the multiview, then starts the chosen channel through
                            // model.playLive.
                            Slot(i, tile, multiview, players[i],
                                viewKey, { picking.value = i }) { full ->
                                multiview.close()
                                model.playLive(full) // Plein écran
                            }
                        }
                    }
                    // Only one gap is placed between the rows, so none sits below the last row
                    // before the bottom spacer.
                    if (row == 0) Spacer(Modifier.height(gap))
                }
                // Espaceur égal au premier
                Spacer(Modifier.weight(1f))
            }
        }
    }

    // Sélecteur de chaîne pour la cellule choisie.
    picking.value?.let { i ->
        ChannelPicker(
            model = model,
            catalog = catalog,
            onClose = { picking.value = null },
            onChoose = { multiview.set(i, it) }
        )
    }
}

/**
 * Synchronise les lecteurs des slots : crée / libère un [ExoPlayer] selon que
 * la chaîne du slot a changé, et applique le son — focalisée seule.
 */
private fun multiviewSync(
    multiview: Multiview,
    ids: Array<String?>,
    players: Array<ExoPlayer?>,
    ctx: Context
) {
    // The loop covers exactly four indices, so multiview.slots must hold at least four entries.
    // Volume is reapplied on every pass, so a focus change takes effect without rebuilding any
    // player.
    for (i in 0 until 4) {
        val live = multiview.slots[i]
        // Compared by id: a slot keeping the same channel keeps its running player. A changed or
        // emptied slot releases its old player before anything new is built.
        if (live?.id != ids[i]) {
            players[i]?.release()
            players[i] = null
            // The id is recorded even when null, so an emptied slot matches on later passes and is
            // not revisited.
            ids[i] = live?.id
            if (live != null) {
                // Client HTTP et user-agent partagés de l’app.
                val factory = DefaultMediaSourceFactory(ctx)
                    .setDataSourceFactory(
                        OkHttpDataSource.Factory(Net.client).setUserAgent(Net.agent)
                    )
                // Each slot gets its own player with its own media source factory, all sharing
                // Net.client and Net.agent for their HTTP requests.
                players[i] = ExoPlayer.Builder(ctx)
                    .setMediaSourceFactory(factory)
                    .build()
                    .apply {
                        setMediaItem(MediaItem.fromUri(live.url))
                        prepare()
                        // Playback starts as soon as the stream is prepared; muting is handled
                        // separately by the volume step below.
                        playWhenReady = true
                    }
            }
        }
        // Le son ne va qu’à la focalisée ; les autres sont muettes.
        players[i]?.volume = if (i == multiview.focus) 1f else 0f
    }
}

/**
 * Une cellule : vide (« Ajouter une chaîne ») ou un flux. Appui court =
 * focus + son (ou choix d’une chaîne si vide) ; long appui sur un flux = menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Slot(
    i: Int,
    size: Dp,
    multiview: Multiview,
    player: ExoPlayer?,
    viewKey: Any,
    onPick: () -> Unit,
    onFull: (LiveItem) -> Unit
) {
    val live = multiview.slots[i]
    // Focus counts only on a filled slot; an empty slot at the focus index gets neither the border
    // nor the sound icon.
    val focused = live != null && multiview.focus == i
    val menu = remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)

    // size is the tile width, and the height is derived as width × 9 / 16. A short tap on an empty
    // tile opens the picker; on a filled tile it moves focus, and so sound, here. A long press
    // opens the menu only on a filled tile.
    Box(
        Modifier
            .size(size, size * 9f / 16f)
            .clip(shape)
            .background(Color.White.copy(alpha = 0.06f))
            .border(
                width = 2.dp,
                color = if (focused) Color(0.86f, 0.77f, 0.56f) else Color.Transparent,
                shape = shape
            )
            .combinedClickable(
                onClick = { if (live == null) onPick() else multiview.focus = i },
                onLongClick = { if (live != null) menu.value = true }
            ), contentAlignment = Alignment.Center
    ) {
        // The empty "add" tile is shown whenever either the channel or its player is missing.
        if (live == null || player == null) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Lucide("plus", size = 22.dp, tint = Pm.secondary)
                Text("Ajouter une chaîne",
                    style = pm(PmText.caption, FontWeight.SemiBold,
                        Pm.secondary))
            }
        } else {
            // Recrée la vue quand la clé ou la chaîne change.
            key(viewKey, live.id) {
                // factory runs once per key, binding the player at creation. update only reassigns
                // when the view holds a different player instance.
                AndroidView(
                    factory = { c ->
                        PlayerView(c).apply {
                            // The built-in controller is hidden so that taps reach the tile's
                            // click handlers instead.
                            useController = false
                            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                            this.player = player
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { if (it.player != player) it.player = player }
                )
            }
            // Nom + icône de son, discrets.
            Row(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(8.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The icon follows focus, so exactly the audible tile shows the speaker.
                Lucide(if (focused) "volume-2" else "volume-x", size = 13.dp)
                Text(Titles.clean(live.name),
                    style = pm(PmText.caption, FontWeight.SemiBold), maxLines =
                        1, overflow = TextOverflow.Ellipsis)
            }
        }

        // Menu par cellule (sombre).
        MaterialTheme(colorScheme = MaterialTheme.colorScheme.copy(surface =
            Color(0xFF2C2C2E), surfaceContainerHigh = Color(0xFF2C2C2E))) {
            DropdownMenu(
                expanded = menu.value,
                onDismissRequest = { menu.value = false },
                modifier = Modifier.background(Color(0xFF2C2C2E)),
                shape = RoundedCornerShape(14.dp)
            ) {
                // The first item's label and action both switch on whether the slot holds a
                // channel.
                val hasLive = live != null
                val firstLabel = if (hasLive) "Plein écran" else "Ajouter une chaîne"

                DropdownMenuItem(
                    text = { Text(firstLabel, style = pm(PmText.body)) },
                    leadingIcon = { Lucide("expand", size = 16.dp) },
                    onClick = {
                        menu.value = false
                        if (live != null) {
                            // Goes through onFull, which closes the multiview before playing this
                            // channel full screen.
                            onFull(live)
                        } else {
                            // Focus moves to this slot as the picker opens.
                            onPick();
                            multiview.focus = i
                        }
                    }
                )

                // Remplacer une chaîne déjà dans la multivue
                DropdownMenuItem(
                    text = { Text("Remplacer", style = pm(PmText.body)) },
                    leadingIcon = { Lucide("list-video", size = 16.dp) },
                    onClick = { menu.value = false; onPick(); multiview.focus = i }
                )
                // Removal is offered only for a filled slot; it removes the channel before closing
                // the menu.
                if (hasLive) {
                    DropdownMenuItem(
                        text = { Text("Retirer", style = pm(PmText.body)) },
                        leadingIcon = { Lucide("x", size = 16.dp) },
                        onClick = { multiview.remove(i); menu.value = false }
                    )
                }
            }
        }
    }
}

/**
 * Sélecteur de chaîne pour une cellule : champ de recherche + chips de
 * catégorie (favoris en tête) + liste des chaînes.
 */
@Composable
private fun ChannelPicker(
    model: AppModel,
    catalog: Catalog,
    onClose: () -> Unit,
    onChoose: (LiveItem) -> Unit
) {
    // Rebuilt only when the catalog changes; keys come from liveKey, so favorites stored as keys
    // can be resolved to live items.
    val byKey = remember(catalog) { catalog.live.associateBy { liveKey(it) } }
    // Keeps the order of model.myList and drops keys with no matching live channel.
    val favorites = model.myList.mapNotNull { byKey[it] }
    // Hides categories that contain no live channel, so no chip ever leads to an empty list.
    val cats = remember(catalog) { catalog.categories(Kind.LIVE).filter { c ->
        catalog.live.any { it.categoryId == c.id } } }
    // Starts on "favorites" if any exist, else on the first category id, else on an empty id. It
    // is remembered once, so later favorite changes do not move the selection.
    var category by remember {
        mutableStateOf(if (favorites.isEmpty()) cats.firstOrNull()?.id ?: "" else
            "favorites")
    }
    var query by remember { mutableStateOf("") }
    // The trimmed query decides the mode: fewer than two characters means browsing by category.
    val searching = query.trim()
    // Recomputed when the trimmed query, the category or the favorites count changes. For example,
    // "tf" matches names case-insensitively, capped at 200 results. A single "t" falls back to the
    // selected category.
    val shown = remember(searching, category, favorites.size) {
        when {
            searching.length >= 2 -> catalog.live.filter {
                it.name.contains(searching, ignoreCase = true) }.take(200)
            category == "favorites" -> favorites
            else -> catalog.live.filter { it.categoryId == category }
        }
    }

    PmSheet("Choisir une chaîne", onClose, "Annuler") {
        // Champ de recherche.
        Row(
            Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .height(40.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White.copy(alpha = 0.10f))
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Lucide("search", size = 16.dp, tint = Pm.secondary)
            // The placeholder is drawn beneath the field and only while the query is empty, so
            // typed text replaces it.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                if (query.isEmpty()) Text("Rechercher une chaîne",
                    style = pm(PmText.body, color = Pm.secondary))
                // Champ saisie
                BasicTextField(
                    value = query, onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(), textStyle = pm(PmText.body),
                    singleLine = true,
                    cursorBrush = SolidColor(Color.White)
                )
            }
        }

        // Chips de catégorie (masquées pendant une recherche).
        if (searching.length < 2) {
            // The "Favoris" chip is added first, and only when favorites exist; the other chips
            // follow in category order.
            val chips = buildList {
                if (favorites.isNotEmpty()) add("favorites" to "Favoris")
                addAll(cats.map { it.id to Titles.category(it.name) })
            }
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Chips are keyed by category id. CategoryChip receives the current selection, and
                // onSelect updates it, which recomputes shown.
                items(chips, key = { it.first }) { (id, label) ->
                    CategoryChip(id to label, category, onSelect = { category = it })
                }
            }
        }

        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 40.dp)
        ) {
            // Items are keyed by channel id, so ids within shown must be unique. Both callbacks
            // are handed to ChannelRow: onChoose fills the picked slot and onClose dismisses the
            // sheet.
            items(shown, key = { it.id }) { channel ->
                ChannelRow(channel, onOpen = onChoose, onDismiss = onClose)
            }
        }
    }
}
