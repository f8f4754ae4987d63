/*
 * Holds the app's whole Compose-observable state in one AndroidViewModel: the playlist source and
 * its catalog, the account and its synced vault, profiles, settings, parental control and the
 * premium or trial status. Fields are first seeded from local Storage. User edits write through to
 * Storage, and pushAccount then sends them to the vault when an account is signed in. Vault data
 * comes back through adopt, which overwrites the local copies. Premium features are gated by
 * require, which either passes or records a paywall reason in offer, and watchTrial re-arms the
 * trial watcher whenever a grant changes.
 */
package fr.fenlaria.playmore.ui

import android.app.Application
import android.content.Context
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.fenlaria.playmore.core.Alerts
import fr.fenlaria.playmore.core.Billing
import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.ChannelGroups
import fr.fenlaria.playmore.core.Credentials
import fr.fenlaria.playmore.core.DeadChannels
import fr.fenlaria.playmore.core.Downloads
import fr.fenlaria.playmore.core.Kind
import fr.fenlaria.playmore.core.LiveItem
import fr.fenlaria.playmore.core.Loader
import fr.fenlaria.playmore.core.Multiview
import fr.fenlaria.playmore.core.Net
import fr.fenlaria.playmore.core.Parental
import fr.fenlaria.playmore.core.PlayRequest
import fr.fenlaria.playmore.core.PlaymoreError
import fr.fenlaria.playmore.core.PremiumGrant
import fr.fenlaria.playmore.core.Profile
import fr.fenlaria.playmore.core.Programme
import fr.fenlaria.playmore.core.Reminders
import fr.fenlaria.playmore.core.Shortcuts
import fr.fenlaria.playmore.core.Source
import fr.fenlaria.playmore.core.SourceType
import fr.fenlaria.playmore.core.Storage
import fr.fenlaria.playmore.core.Titles
import fr.fenlaria.playmore.core.Vault
import fr.fenlaria.playmore.core.Xtream
import fr.fenlaria.playmore.ui.tv.isTelevision
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.math.ceil
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Property initializers and the three init blocks run strictly in declaration order. So the
 * preferences wiring comes first, the saved-source load starts next, and the trial and billing
 * checks start only after the billing and grant fields exist.
 */
@Suppress("KotlinConstantConditions")
class AppModel(app: Application) : AndroidViewModel(app) {
    /**
     * The coroutine running the current catalog load; load cancels it before starting another, and
     * signOut cancels it outright.
     */
    private var job: Job? = null
    // Lien reçu avant que le catalogue soit chargé.
    internal var pendingLink: String? = null
    /**
     * Only one trial watcher runs at a time, because watchTrial cancels this job before launching
     * a new one.
     */
    private var trialJob: Job? = null

    /**
     * Local persistence for the device; most state fields below read their first value from it.
     */
    val storage = Storage(app)
    // getApplication() est déjà le nom Java de l'accesseur d'AndroidViewModel.
    @get:JvmName("app") val application: Application get() = getApplication()

    init {
        // One shared "playmore" preferences file is handed to ChannelGroups and DeadChannels, and
        // Epg gets the cache directory, before the second init block can start a load.
        val prefs = app.getSharedPreferences("playmore", Context.MODE_PRIVATE)
        ChannelGroups.prefs = prefs
        DeadChannels.prefs = prefs
        Epg.dir = app.cacheDir
    }

    /**
     * Starts from the device check but stays writable; stage skips the profile screen whenever it
     * is true.
     */
    var tv by mutableStateOf(isTelevision(app))
    /**
     * Null means no playlist has been configured yet, which stage shows as the source screen once
     * loading ends.
     */
    var source by mutableStateOf(storage.loadSource())
        internal set
    var catalog by mutableStateOf<Catalog?>(null)
        internal set
    var loading by mutableStateOf(false)
        internal set
    var progressLabel by mutableStateOf("")
        internal set
    var progress by mutableStateOf(0f)
        internal set
    /**
     * Cleared by every load, and set by add when Loader rejects the link.
     */
    var error by mutableStateOf<String?>(null)
        internal set

    /**
     * Keys such as "live:<id>" come from storage for the current profile; selectProfile and
     * restore reread them.
     */
    val myList = mutableStateListOf<String>().also { it.addAll(storage.myList()) }
    /**
     * Most recent first and capped at 20 entries by touch.
     */
    val recents = mutableStateListOf<String>().also { it.addAll(storage.recents()) }
    var account by mutableStateOf(storage.account())
        internal set
    var accountBusy by mutableStateOf(false)
        internal set
    var accountMessage by mutableStateOf<String?>(null)
        internal set

    init {
        // A saved source starts loading as soon as the model is built, so the catalog is not
        // fetched only on demand.
        source?.let { load(it) }
    }

    val otherProfiles = mutableStateListOf<Profile>().also { it.addAll(storage.profiles()) }
    var mainName by mutableStateOf(storage.mainName())
        private set
    var activeProfileId by mutableStateOf(storage.profile) // 'main' ou une id
        private set
    var asksProfile by mutableStateOf(storage.asksProfile)
        private set

    /**
     * Not persisted, so each new model instance starts with no profile chosen; switching forces
     * the chooser even when asksProfile is off.
     */
    var profileChosen by mutableStateOf(false)
    var switching by mutableStateOf(false)

    /**
     * A counter that avatar() reads so Compose readers re-run after setAvatar or adopt bump it.
     */
    var avatarVersion by mutableStateOf(0)
        private set
    /**
     * Never mutated in place: editSettings and adopt assign a new JSONObject, which is what makes
     * readers of settings recompose.
     */
    var settings by mutableStateOf(storage.settings())
        private set

    /**
     * The lambda reads source each time it is called, so it follows source changes and yields null
     * while no source is set.
     */
    val reminders = Reminders(app) {
        source?.let { src -> Epg.id(src) }
    }
    val alerts = Alerts(app)
    /**
     * Same lazy lookup as for reminders: the Epg id of whatever source is current when the lambda
     * runs.
     */
    val downloads = Downloads(app) {
        source?.let { src -> Epg.id(src) }
    }
    val multiview = Multiview()
    var inPiP by mutableStateOf(false) // lecteur en image dans l'image
    /** L'écran de premier niveau montré, dans l'ordre de PlaymoreAppContent. */
    val stage: Stage get() = when {
        // The order decides precedence: loading wins over everything, then a missing catalog, then
        // the profile chooser (never on TV).
        loading -> Stage.Loading
        catalog == null -> Stage.Source
        !tv && needsProfileChoice -> Stage.Profiles
        else -> Stage.App
    }
    var openMedia by mutableStateOf<String?>(null) // ouverture d'une fiche demandée
    /**
     * The stream being played; play and playLive set it.
     */
    var playing by mutableStateOf<PlayRequest?>(null)
    var tutorialOpen by mutableStateOf(false)
    /**
     * openLink sets it to "live" or "search".
     */
    var tourTab by mutableStateOf<String?>(null)
    /**
     * Reset by lock, which selectProfile calls, so every profile switch relocks the parental
     * categories.
     */
    var parentalUnlocked by mutableStateOf(false)
        private set
    var playGrant by mutableStateOf<PremiumGrant?>(null)
        private set

    /**
     * Called with each Play purchase state. It replaces playGrant, copies a new purchase onto the
     * account unless that account holds a lifetime grant, and re-runs watchTrial, because a trial
     * only counts while playGrant is null.
     */
    val billing = Billing(app) { grant ->
        playGrant = grant
        // Un achat Play est rattaché au compte, sauf si celui-ci a déjà un accès à vie.
        if (grant != null && accountGrant != grant && accountGrant?.lifetime != true) {
            accountGrant = grant
            storage.saveGrant(grant)
            pushAccount()
        }
        watchTrial()
    }

    var accountGrant by mutableStateOf(storage.grant())
        internal set
    /**
     * When true, premiumActive is false whatever the grants say.
     */
    var forceFree by mutableStateOf(false)
    internal var clock by mutableIntStateOf(0) // lu pour réévaluer l'état de l'essai
    /**
     * Paywall text set by require or announceTrialEnd; while it is non-null, announceTrialEnd does
     * nothing.
     */
    var offer by mutableStateOf<String?>(null)

    init {
        // Arms the trial watcher from the stored grant first. It then checks Play purchases and
        // pulls the vault grant one after the other in one coroutine, and billing failures are
        // ignored so the account refresh still runs.
        watchTrial()
        viewModelScope.launch {
            try { billing.refresh(account?.email) } catch (_: Throwable) {}
            refreshAccount()
        }
    }

    /**
     * Reading clock makes Compose re-evaluate this property. Example: with no Play grant and a
     * valid account trial it is true, while forceFree set to true makes it false.
     */
    val premiumActive: Boolean get() = clock >= 0 && !forceFree &&
        (playGrant?.valid == true || accountGrant?.valid == true)

    // ------------------------------------------------------------------
    //  Compte et abonnement
    // ------------------------------------------------------------------

    internal fun accountFail(e: Exception) {
        // A PlaymoreError message is shown as is; any other exception, or a PlaymoreError without
        // a message, gets the generic "Erreur :" prefix.
        accountMessage = (e as? PlaymoreError)?.message ?: "Erreur : ${e.message}"
    }

    fun signInAccount(email: String, pass: String) {
        // The busy flag stops a second sign-in from starting while one is running.
        if (accountBusy) return
        accountBusy = true; accountMessage = null
        viewModelScope.launch { signInAccountFlow(email, pass) }
    }

    /**
     * The credentials are saved and the vault data adopted before anything else. The Play check
     * then runs in the background without delaying the playlist load from the vault's source.
     */
    internal suspend fun openAccount(c: Credentials, data: JSONObject) {
        account = c; storage.saveAccount(c)
        adopt(data)
        watchTrial()
        // Vérification Premium en tâche de fond, sans attendre le chargement de la playlist.
        viewModelScope.launch { try { billing.refresh(c.email) } catch (_: Throwable) {} }
        val src = Vault.sourceOf(data)
        if (src != null) load(src, save = true) else
            accountMessage = "Compte ouvert. Il ne contient pas encore de playlist."
    }

    fun signInPaired(c: Credentials) {
        if (accountBusy) return
        accountBusy = true; accountMessage = null
        viewModelScope.launch { signInPairedFlow(c) }
    }

    /**
     * Returns premiumActive on every path: no account, a vault error or null data leave the state
     * unchanged. The grant is replaced only when the vault holds a parsable premium object, unlike
     * adopt, which can null it.
     */
    suspend fun refreshAccount(): Boolean {
        val c = account ?: return premiumActive
        val data = try { Vault.load(c) } catch (_: Exception) { return premiumActive } ?: return premiumActive
        try {
            PremiumGrant.of(data.optJSONObject("premium"))?.let { g ->
                accountGrant = g; storage.saveGrant(g)
            }
            watchTrial()
        } catch (_: Exception) {}
        return premiumActive
    }

    fun createAccount(email: String, pass: String) {
        if (accountBusy) return
        // Validation runs before accountBusy is set, so a rejected form never leaves the flag on.
        if (!Vault.isEmail(email)) { accountMessage = "Adresse e-mail invalide."; return }
        if (pass.length < 10) { accountMessage = "Le mot de passe doit faire au moins 10 caractères."; return }
        accountBusy = true; accountMessage = null
        viewModelScope.launch { runCreateAccount(email, pass) }
    }

    fun signOutAccount() {
        // Both grants are dropped, so premiumActive turns false; watchTrial then cancels the old
        // watcher and reports no trial to alerts.
        storage.saveAccount(null); account = null; accountMessage = null
        playGrant = null; accountGrant = null; storage.saveGrant(null)
        watchTrial()
    }

    /** Envoie l'identifiant de source synchronisé au coffre, sans bloquer le chargement. */
    internal fun pushSource(src: Source) {
        // The account is captured at call time, so a sign-out right after does not change which
        // account the push targets.
        val current = account ?: return
        viewModelScope.launch { runPushSource(current, src) }
    }

    /**
     * Réordonne les favoris en direct, en conservant la place qu'y occupent les
     * autres éléments de « Ma liste ».
     */
    fun moveFavorite(from: Int, to: Int) {
        val lives = myList.filter { it.startsWith("live:") }.toMutableList()
        if (from !in lives.indices || to !in lives.indices || from == to) return
        lives.add(to, lives.removeAt(from))
        var i = 0
        val reordered = myList.map { if (it.startsWith("live:")) lives[i++] else it }
        myList.clear(); myList.addAll(reordered)
        storage.saveMyList(reordered)
    }

    fun toggleMyList(key: String) {
        // A new key goes to the front; a key already present is removed.
        if (myList.contains(key)) myList.remove(key) else myList.add(0, key)
        storage.saveMyList(myList.toList())
    }

    fun touch(key: String) {
        // Moves the key to the front, then drops the oldest entries beyond 20.
        recents.remove(key); recents.add(0, key)
        while (recents.size > 20) recents.removeAt(recents.size - 1)
        storage.saveRecents(recents.toList())
    }

    /**
     * Resetting the saved position to 0 means a removed title starts from the beginning next time.
     */
    fun removeRecents(keys: List<String>) {
        if (keys.isEmpty()) return
        recents.removeAll(keys.toSet())
        storage.saveRecents(recents.toList())
        // Efface aussi la position de reprise.
        keys.forEach { storage.savePosition(it, 0) }
    }

    fun changeAsksProfile(on: Boolean) { asksProfile = on; storage.asksProfile = on }

    /** Compte Principal en tête, enfants en fin de liste. */
    val profiles: List<Profile> get() {
        // Order is the main profile, then adults, then children; the main profile's name falls
        // back to "Principal" when it has not been renamed.
        val main = Profile("main", mainName ?: "Principal")
        return listOf(main) + otherProfiles.filter { !it.isChild } + otherProfiles.filter { it.isChild }
    }

    /**
     * An unknown id falls back to the main profile, which is always first.
     */
    val activeProfile: Profile get() =
        profiles.firstOrNull { it.id == activeProfileId } ?: profiles.first()

    val activeIsChild: Boolean get() = activeProfile.isChild

    val restricted: Boolean get() = activeIsChild

    /** Faut-il proposer le choix du profil ? */
    val needsProfileChoice: Boolean get() = (asksProfile && !profileChosen && profiles.size > 1) || switching

    /**
     * Nom affiché : pour le profil principal non renommé, la partie locale de
     * l'e-mail du compte, avec une initiale majuscule.
     */
    fun displayName(profile: Profile = activeProfile): String =
        if (profile.id == "main" && profile.name == "Principal") {
            val local = account?.email?.substringBefore('@') ?: ""
            val first = local.split('.', '_', '-').firstOrNull().orEmpty().ifEmpty { local }
            if (first.isEmpty()) profile.name
            else first.substring(0, 1).uppercase() + first.substring(1)
        } else {
            profile.name
        }

    /** Libellé secondaire clair : un renommage garde la nature du profil visible. */
    fun caption(profile: Profile): String? = when {
        profile.isChild -> "Enfant"
        profile.id == "main" && profile.name != "Principal" -> "Principal"
        else -> null
    }

    /**
     * Reading avatarVersion ties callers to avatar changes even though the bytes come from
     * storage.
     */
    fun avatar(id: String): ByteArray? { avatarVersion; return storage.avatar(id) }
    fun setAvatar(id: String, jpeg: ByteArray?) { storage.saveAvatar(id, jpeg); avatarVersion += 1; pushAccount() }

    fun addProfile(name: String, child: Boolean = false, pin: String? = null): Profile? {
        val trimmed = name.trim()
        // Returns null for a blank name, once Profile.MAX profiles exist, or when require fails,
        // in which case offer holds the reason.
        if (trimmed.isEmpty() || profiles.size >= Profile.MAX) return null
        if (!require("Les profils multiples sont réservés à Premium : chacun garde sa liste et sa progression.")) return null
        // The id is the first 8 characters of a random UUID, lowercased.
        val p = Profile(UUID.randomUUID().toString().take(8).lowercase(), trimmed, child, pin)
        otherProfiles.add(p); profileChosen = true
        storage.saveProfiles(otherProfiles.toList())
        pushAccount()
        return p
    }

    fun renameProfile(id: String, name: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        if (id == "main") {
            // Renaming back to "Principal" stores null, so displayName goes back to the
            // email-derived name.
            mainName = if (trimmed == "Principal") null else trimmed; storage.saveMainName(mainName)
        } else {
            val i = otherProfiles.indexOfFirst { it.id == id }; if (i < 0) return
            otherProfiles[i] = otherProfiles[i].copy(name = trimmed)
            storage.saveProfiles(otherProfiles.toList())
        }
        pushAccount()
    }

    fun removeProfile(id: String) {
        // Only profiles in otherProfiles can be removed, so the main profile never is.
        if (otherProfiles.none { it.id == id }) return
        // Switching to main before removal keeps activeProfileId from pointing to a deleted
        // profile.
        if (activeProfileId == id) selectProfile("main")
        otherProfiles.removeAll { it.id == id }
        storage.saveProfiles(otherProfiles.toList()); storage.forgetProfile(id)
        pushAccount()
    }

    /** Applique la liste et la reprise du profil choisi, puis reverrouille le contrôle parental. */
    fun selectProfile(id: String) {
        // An unknown id is ignored. The lists are reread only after storage.profile has been set
        // to the new id.
        if (profiles.none { it.id == id }) return
        activeProfileId = id; storage.profile = id
        myList.clear(); myList.addAll(storage.myList())
        recents.clear(); recents.addAll(storage.recents())
        lock()
    }

    // ------------------------------------------------------------------
    //  Préférences synchronisées
    // ------------------------------------------------------------------

    /** Modifie un réglage puis le transmet au coffre, en tâche de fond. */
    private fun editSettings(mutate: (JSONObject) -> Unit) {
        // The round trip through toString yields a separate copy, so assigning it makes settings
        // change identity for Compose.
        val o = JSONObject(settings.toString())
        mutate(o); settings = o; storage.saveSettings(o); pushAccount()
    }

    fun setSetting(key: String, value: Any?) {
        // A null value removes the key instead of storing JSON null.
        editSettings { if (value == null) it.remove(key) else it.put(key, value) }
        if (key == "userAgent") Net.customAgent = value as? String
        if (key == "spotlight") donateShortcuts()
        // Recharge le guide quand on l'active ou le désactive.
        if (key == "epgEnabled") {
            // Any value that is not a Boolean counts as enabled.
            Epg.enabled = value as? Boolean ?: true
            Epg.attach(source, catalog, boolSetting("epgPreload", true))
        }
    }
    fun download(r: PlayRequest) {
        if (!require("Les téléchargements sont réservés à Premium.")) return
        downloads.start(r)
    }

    fun record(ch: LiveItem, p: Programme) {
        // Recording needs a current source as well as Premium.
        val src = source ?: return
        if (!require("Les téléchargements sont réservés à Premium.")) return
        downloads.record(ch, p, src, catalog?.timezone)
    }

    /** Ouvre un lien playmore:// (chaîne, fiche ou recherche). */
    fun openLink(link: String) {
        val cat = catalog ?: run { pendingLink = link; return }
        val parts = link.removePrefix("playmore://").split('/').filter { it.isNotEmpty() }
        when (parts.firstOrNull() ?: return) {
            "live" -> {
                if (parts.size < 2) { tourTab = "live"; return }
                val id = parts[1]
                cat.live.firstOrNull { it.id == id }?.let { playLive(it) }
            }
            "media" -> {
                val kind = when (parts.getOrNull(1)?.lowercase()) {
                    "movie" -> Kind.MOVIE
                    "series" -> Kind.SERIES
                    else -> null
                }
                val id = parts.getOrNull(2)
                if (kind != null && id != null) {
                    cat.find("${kind.name}:$id")?.let { openMedia = it.key }
                }
            }
            "search" -> tourTab = "search"
        }
    }

    /**
     * Only requests with a mediaKey are added to recents; playLive does not touch them.
     */
    fun play(r: PlayRequest) { r.mediaKey?.let { touch(it) }; playing = r }
    fun playLive(ch: LiveItem) {
        playing = PlayRequest("live:${ch.id}", ch.url, Titles.clean(ch.name), live = true, channel = ch)
    }
    /**
     * The has check returns def for a missing key; optBoolean also falls back to def when the
     * stored value is not a Boolean.
     */
    fun boolSetting(key: String, def: Boolean): Boolean = if (settings.has(key)) settings.optBoolean(key, def) else def
    fun intSetting(key: String, def: Int): Int = if (settings.has(key)) settings.optInt(key, def) else def
    /**
     * An explicit episodeChain wins. Otherwise autoplayNext, true by default, maps to mode 2 and
     * false maps to 0.
     */
    val chainMode: Int get() = if (settings.has("episodeChain")) settings.optInt("episodeChain") else if (settings.optBoolean("autoplayNext", true)) 2 else 0
    /**
     * Mode 1 chains only the first episode, mode 2 stays within a season (or an unknown one), mode
     * 3 always chains and any other value never does. Example: mode 2 with season 1 and next
     * season 2 gives false.
     */
    fun chains(season: Int?, nextSeason: Int?, chained: Int): Boolean = when (chainMode) {
        1 -> chained < 1; 2 -> season == null || nextSeason == season; 3 -> true; else -> false
    }
    val subtitleLanguage: String get() = settings.optString("subtitleLanguage").ifEmpty { "" }
    val subtitleSize: Int get() = intSetting("subtitleSize", 100)
    val bufferSeconds: Int get() = intSetting("bufferSeconds", 2)
    val bufferMax: Int get() = intSetting("bufferMax", 50)
    val preferTs: Boolean get() = settings.optBoolean("preferTs", false)
    val frenchSubtitles: Boolean get() = boolSetting("frenchSubtitles", true)
    /**
     * Always off on a child profile.
     */
    val trailerAutoplay: Boolean get() = boolSetting("trailerAutoplay", true) && !activeIsChild

    // ------------------------------------------------------------------
    //  Protection multi-écran et raccourcis de l'appareil
    // ------------------------------------------------------------------

    private var connectionsAsked = false

    /**
     * Protection multi-écran, pour une source Xtream : avant la première lecture de l'app (avant
     * chacune avec la détection), le fournisseur dit-il toutes les connexions prises ? Sans réponse,
     * la lecture part.
     */
    suspend fun connectionsFull(): Boolean {
        val src = source ?: return false
        if (src.type != SourceType.XTREAM || !boolSetting("multiScreenGuard", false)) return false
        if (connectionsAsked && !boolSetting("detectOtherApps", false)) return false
        connectionsAsked = true
        // Any failure of the query lets playback start.
        val (active, max) = runCatching { Xtream.connections(src) }.getOrNull() ?: return false
        // Example: 2 active of max 2 gives true; a max of null or 0 never blocks.
        return max != null && max in 1..active
    }

    /** Réglage actif : Ma liste et les titres regardés en raccourcis ; coupé : seule la recherche reste. */
    fun donateShortcuts() {
        val app = getApplication<Application>()
        val cat = catalog
        // Turning the setting off clears the shortcuts; with it on, they are donated only once a
        // catalog exists.
        if (!boolSetting("spotlight", true)) Shortcuts.clear(app)
        else if (cat != null) viewModelScope.launch { Shortcuts.donate(app, cat, myList + recents, lockedCategories) }
    }

    /** Une chaîne qui démarre devient un raccourci, hors catégorie verrouillée. */
    fun watched(ch: LiveItem) {
        if (boolSetting("spotlight", true) && ch.categoryId !in lockedCategories)
            viewModelScope.launch { Shortcuts.watched(getApplication(), ch) }
    }

    // ------------------------------------------------------------------
    //  Catégories masquées (propres à la source courante)
    // ------------------------------------------------------------------

    fun getSourceId(): String? {
        val src = source ?: return null
        // Without a stored id, a name-based UUID of "url|username" is used, so the same source
        // always gets the same uppercase id.
        return storage.sourceId(src)
            ?: UUID.nameUUIDFromBytes((src.url + "|" + src.username).toByteArray()).toString().uppercase()
    }
    private fun idsIn(key: String): Set<String> {
        val sourceId = getSourceId() ?: return emptySet()
        val ids = settings.optJSONObject(key) ?: return emptySet()
        // A missing settings object, source entry or array gives an empty set.
        return ids.optJSONArray(sourceId)?.let { array -> List(array.length()) { array.getString(it) }.toSet() } ?: emptySet()
    }
    private fun setIds(key: String, ids: Set<String>) {
        val sourceId = getSourceId() ?: return
        editSettings {
            val bySource = it.optJSONObject(key) ?: JSONObject()
            // Ids are stored sorted; an empty set removes the source's entry, and the whole key
            // goes when no source has any left.
            if (ids.isEmpty()) bySource.remove(sourceId) else bySource.put(sourceId, JSONArray(ids.sorted()))
            if (bySource.length() == 0) it.remove(key) else it.put(key, bySource)
        }
    }
    val hiddenCategories: Set<String> get() = idsIn("hiddenCategories")
    fun setHidden(ids: Set<String>) = setIds("hiddenCategories", ids)

    // ------------------------------------------------------------------
    //  Contrôle parental
    // ------------------------------------------------------------------

    val parentalEnabled: Boolean get() = settings.optString("parentalCode").isNotEmpty()
    /** Le code fourni correspond-il à celui enregistré ? */
    fun checkCode(code: String): Boolean =
        settings.optString("parentalCode") == Parental.hash(code)
    fun setCode(code: String) {
        // An invalid code is ignored silently; a valid one also unlocks right away.
        if (!Parental.valid(code)) return
        editSettings { it.put("parentalCode", Parental.hash(code)) }
        parentalUnlocked = true
    }
    fun unlock(code: String): Boolean {
        if (!checkCode(code)) return false
        parentalUnlocked = true
        return true
    }
    fun lock() {
        parentalUnlocked = false
    }
    /** Supprime le contrôle après confirmation du code. */
    fun disableParental(code: String): Boolean {
        if (!checkCode(code)) return false
        // The locked categories go with the code, for every source.
        editSettings { it.remove("parentalCode"); it.remove("lockedCategories") }
        parentalUnlocked = false
        return true
    }

    val lockedCategories: Set<String> get() = idsIn("lockedCategories")
    fun setLocked(ids: Set<String>) = setIds("lockedCategories", ids)

    /**
     * A missing list means the control applies to every profile.
     */
    fun parentalApplies(id: String): Boolean =
        settings.optJSONArray("parentalProfiles")
            ?.let { array -> List(array.length()) { array.getString(it) } }
            ?.contains(id) ?: true

    /** Applique ou retire le contrôle pour un profil ; sans liste, il s'applique à tous. */
    fun setParentalApplies(id: String, on: Boolean) {
        // Example: with profiles [main, a, b] and no list, turning b off stores [main, a]. Turning
        // b back on covers every profile again, so the key is removed.
        val ids = profiles.map { it.id }
        val current = settings.optJSONArray("parentalProfiles")
            ?.let { array -> List(array.length()) { array.getString(it) } } ?: ids
        val set = current.toMutableSet()
        if (on) set.add(id) else set.remove(id)
        editSettings { settings ->
            if (set.containsAll(ids)) settings.remove("parentalProfiles")
            else settings.put("parentalProfiles", JSONArray(set.toList()))
        }
    }

    // ------------------------------------------------------------------
    //  Filtrage du catalogue
    // ------------------------------------------------------------------

    /** Catégories à masquer : manuelles, puis espace enfants, puis contrôle parental. */
    fun hiddenNow(c: Catalog): Set<String> {
        // The three sources are merged: categories hidden by hand, categories Parental does not
        // rate child-friendly on a child profile, and locked categories while the code applies and
        // is still locked.
        val hidden = hiddenCategories.toMutableSet()
        if (activeIsChild) for (category in c.categories)
            if (!Parental.childFriendly(category.name)) hidden.add(category.id)
        if (parentalEnabled && !parentalUnlocked && parentalApplies(activeProfileId))
            hidden.addAll(lockedCategories)
        return hidden
    }

    /** Le catalogue une fois les catégories masquées ôtées. */
    fun visible(c: Catalog): Catalog {
        val hidden = hiddenNow(c)
        // The same instance is returned when nothing is hidden; otherwise a filtered copy keeps
        // the source metadata.
        if (hidden.isEmpty()) return c
        return Catalog(
            categories = c.categories.filter { !hidden.contains(it.id) },
            live = c.live.filter { !hidden.contains(it.categoryId) },
            movies = c.movies.filter { !hidden.contains(it.categoryId) },
            series = c.series.filter { !hidden.contains(it.categoryId) },
            timezone = c.timezone,
            maxConnections = c.maxConnections,
            expDate = c.expDate,
            epgUrl = c.epgUrl,
        )
    }

    // ------------------------------------------------------------------
    //  Abonnement et paywall
    // ------------------------------------------------------------------

    fun require(reason: String): Boolean {
        // On failure the reason is kept in offer and the caller must stop.
        if (premiumActive) return true
        offer = reason; return false
    }

    fun requireVod(): Boolean = require(
        "Les films et les séries de votre playlist, avec leurs bandes-annonces, les photos des acteurs et les sous-titres français, sont réservés à Premium.")

    /** L'essai du compte, en cours ou terminé, tant qu'aucun achat Play n'est présent. */
    fun getTrialGrant(): PremiumGrant? {
        // Any Play grant, even an expired one, means there is no trial to report.
        val g = accountGrant ?: return null
        if (g.trial != true) return null
        if (playGrant != null) return null
        return g
    }

    /**
     * Reading clock makes the ended state update as time passes.
     */
    fun getTrialEnded(): Boolean { clock; return getTrialGrant()?.let { !it.valid } ?: false }

    /**
     * Example: a valid trial expiring in 30 hours gives 1.25 days, rounded up to 2; 2 hours left
     * gives 1. Null when there is no valid trial or no expiry.
     */
    val trialDaysLeft: Int? get() {
        clock
        val grant = getTrialGrant()?.takeIf { it.valid } ?: return null
        val expires = grant.expires ?: return null
        // Les dernières heures comptent pour un jour.
        return maxOf(1, ceil((expires - System.currentTimeMillis() / 1000.0) / 86_400.0).toInt())
    }

    /** Un vrai achat est réellement valide, hors essai. */
    fun getPaidActive(): Boolean = premiumActive && trialDaysLeft == null

    /** Au premier passage en Free, annonce qu'il faut s'abonner pour retrouver ses services Premium. */
    internal fun announceTrialEnd() {
        // Announced once per account on this device, via a preferences flag keyed by lowercased
        // email, and never over an existing offer.
        val current = account ?: return
        if (!getTrialEnded() || offer != null) return
        val key = "pm.trialEnded.${current.email.lowercase()}" // par compte
        val prefs = getApplication<Application>().getSharedPreferences("playmore", 0)
        if (prefs.getBoolean(key, false)) return
        prefs.edit().putBoolean(key, true).apply()
        offer = "Votre semaine de Premium offerte est terminée : votre compte repasse en Free. " +
            "Choisissez une formule pour retrouver films, séries, playlists multiples, synchronisation et profils."
    }

    /** Programme l'expiration de l'essai (rappel push) et le paywall. */
    @Suppress("KotlinConstantConditions")
    internal fun watchTrial() {
        // Alerts get the trial expiry, or null with trial=false when there is no trial, before the
        // new watcher starts.
        trialJob?.cancel()
        val grant = getTrialGrant()
        alerts.premium(grant?.expires?.toLong(), offered = true, trial = grant != null)
        trialJob = viewModelScope.launch { watchTrialFlow(grant) }
    }


    /** Essai offert d'une semaine, une fois par appareil. */
    internal fun startTrial(): PremiumGrant? {
        // The device flag is set before the grant is returned, so a second call always yields
        // null.
        val prefs = getApplication<Application>().getSharedPreferences("playmore", 0)
        if (prefs.getBoolean("pm.trialUsed", false)) return null
        // Pas d'essai si un achat Play est déjà valide.
        if (playGrant?.valid == true) return null
        prefs.edit().putBoolean("pm.trialUsed", true).apply()
        // The grant's time value is the current time in seconds plus 604,800 seconds, which is
        // seven days.
        return PremiumGrant(false, System.currentTimeMillis() / 1000.0 + 7 * 86_400, true)
    }


    // ------------------------------------------------------------------
    //  Synchronisation du compte
    // ------------------------------------------------------------------

    /** Applique ce qu'un coffre contient, sans rien renvoyer. */
    private fun adopt(d: JSONObject) {
        // Everything here overwrites local state: profiles, the main name, the settings (only when
        // present), the grant (even to null) and avatars. An avatar that fails to decode is
        // skipped alone.
        otherProfiles.clear(); otherProfiles.addAll(Profile.list(d.optJSONArray("profiles")))
        storage.saveProfiles(otherProfiles.toList())
        mainName = d.optString("mainName").ifEmpty { null }; storage.saveMainName(mainName)
        d.optJSONObject("settings")?.let { storage.saveSettings(it); settings = it }
        accountGrant = PremiumGrant.of(d.optJSONObject("premium"))
        storage.saveGrant(accountGrant)
        d.optJSONObject("avatars")?.let { avatars ->
            avatars.keys().forEach { key ->
                runCatching { storage.saveAvatar(key, Base64.decode(avatars.getString(key), Base64.DEFAULT)) }
            }
        }
        avatarVersion += 1
        // Falls back to the main profile when the active one is absent from the vault's list.
        if (profiles.none { it.id == activeProfileId }) selectProfile("main")
        Vault.sourceOf(d)?.let { src ->
            Vault.sourceIdOf(d, src)?.let { storage.saveSourceId(src, it) }
        }
    }

    /** Enregistre l'état local (profils, préférences...) dans le coffre. */
    private fun pushAccount() {
        val current = account ?: return
        // The settings are copied now, so later edits do not change what this push sends.
        val data = JSONObject(settings.toString())
        viewModelScope.launch { runPushAccount(current, data) }
    }

    // ------------------------------------------------------------------
    //  Chargement de la source
    // ------------------------------------------------------------------

    fun add(link: String, user: String, pass: String, name: String = "") {
        // Only PlaymoreError is turned into an error message; any other exception reaches the
        // caller.
        try {
            val src = Loader.sourceFrom(link, user, pass)
            load(if (name.isNotBlank()) src.copy(name = name.trim()) else src, save = true)
        } catch (e: PlaymoreError) { error = e.message }
    }
    fun useDemo() = load(Source("Démo Playmore", SourceType.XTREAM, "https://playmore.example/demo", "demo", ""), save = true)
    fun retry() { source?.let { load(it) } }

    /**
     * Cancels any running load and resets the progress fields; when the source is being saved, the
     * device shortcuts are cleared first.
     */
    private fun load(src: Source, save: Boolean = false) {
        job?.cancel()
        error = null; loading = true; progress = 0f; progressLabel = "Connexion"
        if (save) Shortcuts.clear(getApplication<Application>())
        job = viewModelScope.launch { runLoad(this, src, save) }
    }

    /** Restaure une sauvegarde puis recharge la source enregistrée. */
    fun restore(o: JSONObject) {
        // The lists are reread after the import so the UI shows the restored data.
        storage.import_(o)
        myList.clear(); myList.addAll(storage.myList()); recents.clear(); recents.addAll(storage.recents())
        storage.loadSource()?.let { load(it) }
    }

    /** Oublie la source courante et son catalogue. */
    fun signOut() {
        // Cancels any running load and forgets only the source and catalog; the account stays
        // signed in.
        job?.cancel()
        storage.saveSource(null); source = null; catalog = null
        error = null; loading = false
    }

}
