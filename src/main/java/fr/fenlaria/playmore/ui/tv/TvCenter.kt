package fr.fenlaria.playmore.ui.tv

import androidx.compose.ui.focus.FocusRequester

/** Poignées du centre : saut, bascule, focus sur Lecture et navigation haut/bas.
 *  Regroupées comme [TvActions] ; [busy] signale une opération en cours. */
internal class TvCenter(
    val skip: (Int) -> Unit,
    val toggle: () -> Unit,
    val playFocus: FocusRequester,
    val up: () -> Unit,
    val down: () -> Unit,
    val busy: (Boolean) -> Unit,
)
