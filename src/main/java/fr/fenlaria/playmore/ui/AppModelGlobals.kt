package fr.fenlaria.playmore.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Setting keys that are shared. */
val SharedSettings = listOf(
    "parentalCode",
    "lockedCategories",
    "parentalProfiles",
    "hiddenCategories",
    "autoplayNext",
    "episodeChain",
    "subtitleLanguage",
    "frenchSubtitles",
    "subtitleSize",
    "bufferSeconds",
    "bufferMax",
    "preferTs",
    "multiScreenGuard",
    "detectOtherApps",
    "trailerAutoplay",
    "spotlight",
    "refreshDays",
    "epgEnabled",
    "epgPreload",
    "mergeCategories",
    "userAgent",
)

/** Why movies and series require Premium. */
const val VOD_REASON =
    "Les films et les séries de votre playlist, avec leurs bandes-annonces, " +
    "les photos des acteurs et les sous-titres français, sont réservés à Premium."

/** The AppModel provided to the composition; null until one is provided. */
val LocalModel: ProvidableCompositionLocal<AppModel?> = staticCompositionLocalOf<AppModel?> { null }
