/*
 * Draws the TV settings screen as a stack of pages held in a snapshot list. The top of the stack
 * decides what is drawn; rows push a Page and the back action pops one. Each page change brings a
 * fresh FocusRequester and scroll state, and after a short delay focus is asked for on the page's
 * first element, so the remote has a starting point. Shared settings pages are drawn inside the
 * same scrolling column with LocalTvForm set to true. FormRow, Header, Note and Gap give the TV
 * pages their common look.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Source
import fr.fenlaria.playmore.ui.AccountForm
import fr.fenlaria.playmore.ui.AppModel
import fr.fenlaria.playmore.ui.HiddenCategoriesPage
import fr.fenlaria.playmore.ui.InterfaceSettingsPage
import fr.fenlaria.playmore.ui.LocalTvForm
import fr.fenlaria.playmore.ui.Lucide
import fr.fenlaria.playmore.ui.Page
import fr.fenlaria.playmore.ui.ParentalPage
import fr.fenlaria.playmore.ui.PlayerSettingsPage
import fr.fenlaria.playmore.ui.PlaylistAdvancedPage
import fr.fenlaria.playmore.ui.Paywall
import fr.fenlaria.playmore.ui.Playlists
import fr.fenlaria.playmore.ui.ProfilesPage
import fr.fenlaria.playmore.ui.libs
import fr.fenlaria.playmore.ui.pm
import kotlinx.coroutines.delay

/**
 * Réglages TV navigables à la télécommande : pile de pages (retour = page
 * précédente), pages secondaires reprises des pages de réglages partagées.
 * [initialPage] et [paywallTitle] ouvrent directement le paywall d'une offre.
 */
@Composable
fun TvSettings(model: AppModel, src: Source, catalog: Catalog, initialPage: Page = Page.ROOT, paywallTitle: String? = null) {
    // The stack starts with initialPage (ROOT unless an offer opens the paywall) and is never
    // emptied, because the back handler only pops while more than one page remains, so nav.last()
    // always has a value. Example: ROOT → PLAYLISTS →
    // HIDDEN has size 3, and two backs return to ROOT. At size 1 the handler is disabled, so back
    // goes to any outer handler.
    val nav = remember { mutableStateListOf(initialPage) }
    BackHandler(enabled = nav.size > 1) { nav.removeAt(nav.lastIndex) }
    val page = nav.last()
    // Keyed on page, so the requester always belongs to the nodes of the page now shown rather
    // than the one just left.
    val focus = remember(page) { FocusRequester() }
    // The 150 ms delay lets the new page compose and lay out before focus is requested. If the
    // request fails, for example because no node on the page carries the requester (LICENCES with
    // an empty libs), runCatching swallows it and nothing gets initial focus.
    LaunchedEffect(page) {
        delay(150)
        runCatching { focus.requestFocus() }
    }
    val uri = LocalUriHandler.current
    // Handed to Playlists and PlayerSettingsPage too, so shared pages can open deeper pages that
    // the same back handler pops.
    val push: (Page) -> Unit = { nav.add(it) }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Nouvelle page = nouvel état de défilement.
        key(page) {
            // The outer top padding sits before verticalScroll, so it stays fixed and leaves room
            // for the title drawn over the Box. The inner padding sits after it and scrolls with
            // the content. Example: content starts at safeY + 110dp + 8dp.
            Column(
                modifier =
                    Modifier.fillMaxSize()
                        .padding(top = TvM.safeY + 110.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(
                            start = TvM.safeX + TvM.gutter,
                            end = TvM.safeX + TvM.gutter,
                            top = 8.dp,
                            bottom = TvM.safeY + 40.dp,
                        ),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Every page below, shared ones included, reads LocalTvForm as true.
                CompositionLocalProvider(LocalTvForm provides true) {
                    when (page) {
                        Page.ROOT -> {
                            // Only the first row carries the page's requester, so ROOT opens with
                            // focus on the playlists row, whose right side shows the source name.
                            FormRow("list-video", "Vos playlists", src.name, Modifier.focusRequester(focus)) {
                                push(Page.PLAYLISTS)
                            }
                            FormRow("layout-dashboard", "Interface") { push(Page.INTERFACE) }
                            FormRow("sliders-horizontal", "Lecteur vidéo") { push(Page.PLAYER) }
                            FormRow("users", "Profils familiaux", model.activeProfile.name) { push(Page.PROFILES) }
                            // Restricted profiles do not get the parental control row at all.
                            if (!model.restricted) {
                                FormRow("lock", "Contrôle parental", if (model.parentalEnabled) "Activé" else null) {
                                    push(Page.PARENTAL)
                                }
                            }
                            Gap()
                            FormRow("crown", "Abonnement Playmore", if (model.premiumActive) "Premium" else "Free") {
                                push(Page.SUBSCRIPTION)
                            }
                            // With no account, or a null email, the row has no trailing text.
                            FormRow("user-round", "Compte", model.account?.email) { push(Page.ACCOUNT) }
                            FormRow("file-text", "Licences", null) { push(Page.LICENCES) }
                            FormRow("file-text", "Conditions et confidentialité", null) { push(Page.TERMS) }
                            Note(
                                "Playmore 1.0.7 est un lecteur vidéo et ne fournit aucun contenu.",
                                Modifier.padding(top = 30.dp),
                            )
                        }
                        Page.ACCOUNT -> {
                            Header("Compte")
                            Column(
                                Modifier.widthIn(max = 900.dp).focusRequester(focus),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) { AccountForm(model) }
                            Note(
                                "Vos playlists sont enregistrées dans votre compte et chiffrées " +
                                    "sur l'appareil avec votre mot de passe : nous ne pouvons pas " +
                                    "les lire, ni les récupérer si vous l'oubliez. Le même compte " +
                                    "fonctionne sur téléphone, tablette, télévision et ordinateur.",
                            )
                        }
                        // One group per library, with a Gap between groups but not before the
                        // first. Focus lands on the first library's summary row, whose click does
                        // nothing, so it only serves as a focus target. Each link row opens its
                        // URL, and a failure to open it is ignored.
                        Page.LICENCES ->
                            libs.forEachIndexed { index, lib ->
                                if (index > 0) Gap()
                                Header(lib.name)
                                FormRow(
                                    null,
                                    "${lib.role} · ${lib.licence}",
                                    null,
                                    if (index == 0) Modifier.focusRequester(focus) else Modifier,
                                ) {}
                                lib.links.forEach { (label, url) ->
                                    FormRow(null, label, chevron = false) {
                                        runCatching { uri.openUri(url) }
                                    }
                                }
                            }
                        // Both rows hand a fixed address to the platform URI handler. Any failure
                        // to open it is swallowed, so the screen stays put.
                        Page.TERMS -> {
                            FormRow(
                                "file-text",
                                "Conditions générales",
                                null,
                                Modifier.focusRequester(focus),
                                chevron = false,
                            ) {
                                runCatching { uri.openUri("https://app.example/terms") }
                            }
                            FormRow("shield-check", "Politique de confidentialité", chevron = false) {
                                runCatching { uri.openUri("https://app.example/privacy") }
                            }
                            Note("Les licences et crédits des composants et des sources figurent dans Réglages › Licences.")
                        }
                        else ->
                            // Pages de réglages partagées, regroupées pour le focus.
                            Column(
                                Modifier.focusRequester(focus).focusGroup(),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                // Parental control shows the paywall only when premium is off and
                                // the control is not already enabled. Premium false with parental
                                // enabled still opens ParentalPage, so an active control stays
                                // manageable. Any Page not listed draws an empty focus group.
                                when (page) {
                                    Page.PLAYLISTS -> Playlists(model, src, catalog, push)
                                    Page.HIDDEN -> HiddenCategoriesPage(model, catalog)
                                    Page.PLAYLIST_ADVANCED -> PlaylistAdvancedPage(model)
                                    Page.INTERFACE -> InterfaceSettingsPage(model)
                                    Page.PLAYER -> PlayerSettingsPage(model, push)
                                    Page.PROFILES -> ProfilesPage(model)
                                    Page.PARENTAL ->
                                        if (!model.premiumActive && !model.parentalEnabled) {
                                            Paywall(model, "Le contrôle parental est réservé à Premium.")
                                        } else {
                                            ParentalPage(model, catalog)
                                        }
                                    // Both pages show the same paywall, with the offer's message
                                    // when one opened it.
                                    Page.SUBSCRIPTION, Page.PAYWALL -> Paywall(model, paywallTitle)
                                    else -> Unit
                                }
                            }
                    }
                }
            }
        }
        // Drawn after the scrolling column inside the Box, so the title stays on top of the
        // content. SUBSCRIPTION gets a fixed label in place of its page title.
        TvPageTitle(if (page == Page.SUBSCRIPTION) "Abonnement" else page.title)
    }
}

/**
 * The column's spacedBy(12.dp) also applies on both sides of this spacer, so the visible break
 * between groups is 12 + 36 + 12 = 60dp.
 */
@Composable
private fun Gap() = Spacer(Modifier.height(36.dp))

/**
 * The 24dp start padding lines the text up with the inner horizontal padding of FormRow.
 */
@Composable
private fun Header(text: String) = Text(
    text.uppercase(),
    Modifier.padding(start = 24.dp, bottom = 4.dp),
    style = pm(TvText.footnote, FontWeight.SemiBold, Color.White.copy(alpha = 0.55f)),
)

/**
 * The caller's modifier comes first, so padding such as the ROOT note's 30dp top sits outside the
 * 24dp side insets. Width is capped at 1300dp to keep lines readable on wide screens.
 */
@Composable
private fun Note(text: String, modifier: Modifier = Modifier) = Text(
    text,
    modifier.padding(horizontal = 24.dp).widthIn(max = 1300.dp),
    style = pm(TvText.caption, color = Color.White.copy(alpha = 0.55f)),
)

// Ligne focalisable : icône, titre, valeur à droite et chevron.
@Composable
private fun FormRow(
    icon: String?,
    title: String,
    trailing: String? = null,
    modifier: Modifier = Modifier,
    chevron: Boolean = true,
    onClick: () -> Unit,
) {
    // The focused flag of this state drives the scale, shadow, background and text colours below.
    val focus = rememberTvFocus()
    // Animates between 1 and 1.02 over 150 ms. On a 78dp row that adds about 1.56dp, roughly
    // 0.78dp above and below.
    val scale by animateFloatAsState(if (focus.focused) 1.02f else 1f, tween(150), label = "row")
    val shape = RoundedCornerShape(14.dp)
    val color = if (focus.focused) Color.Black else Color.White
    Row(
        modifier
            .fillMaxWidth()
            .height(78.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .shadow(if (focus.focused) 20.dp else 0.dp, shape, ambientColor = Color.Black, spotColor = Color.Black)
            .clip(shape)
            .background(if (focus.focused) Color.White else Color.White.copy(alpha = 0.07f))
            .tvClick(focus, onClick)
            .padding(horizontal = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Rows without an icon, such as the licence rows, also never get a chevron.
        if (icon != null) Lucide(icon, size = 28.dp, color = color)
        Text(
            title,
            Modifier.weight(1f),
            style = pm(29f, FontWeight.Medium, color),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The trailing value is capped at 760dp so the title, weighted to take the rest, keeps
        // some width. Both texts are cut to one line with an ellipsis.
        if (trailing != null) {
            Text(
                trailing,
                Modifier.widthIn(max = 760.dp),
                style = pm(29f, color = if (focus.focused) Color.Black.copy(alpha = 0.6f) else Color.White.copy(alpha = 0.55f)),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The chevron appears only when it is requested and an icon is present.
        if (chevron && icon != null) {
            Lucide(
                "chevron-right",
                size = 24.dp,
                color = if (focus.focused) Color.Black.copy(alpha = 0.5f) else Color.White.copy(alpha = 0.4f),
            )
        }
    }
}
