package fr.fenlaria.playmore.ui.tv

import fr.fenlaria.playmore.core.Kind
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.core.PlayRequest

/** Actions sur les médias, regroupées pour être passées aux rangées et cartes. */
internal class TvActions(
    val open: (Media) -> Unit,
    val category: (Kind, String?) -> Unit,
    val play: (PlayRequest) -> Unit,
    val toggleList: (String) -> Unit,
    // Retire des entrées des lectures récentes ; sans effet par défaut.
    val removeRecents: (List<String>) -> Unit = {},
)
