/*
 * Shows the heading for one season in the episode list: the text seasonLabel builds from the
 * season number, styled with pm(29f).
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import fr.fenlaria.playmore.core.Season
import fr.fenlaria.playmore.ui.pm
import fr.fenlaria.playmore.ui.seasonLabel

/** Season heading of the episode list. */
internal class EpisodeSeasonLabel(
    private val season: Season,
) {
    @Composable operator fun invoke() {
        Text(seasonLabel(season.number), style = pm(29f))
    }
}
