package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.interaction.MutableInteractionSource

/** Interaction source of a focusable TV item together with whether it is focused. */
class TvFocus(val source: MutableInteractionSource, val focused: Boolean)
