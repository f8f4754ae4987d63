package fr.fenlaria.playmore.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// Contenu d'un DropdownMenu du lecteur.
@Composable
internal fun ColumnScope.PlayerMenu(block: @Composable ColumnScope.() -> Unit) = block()
