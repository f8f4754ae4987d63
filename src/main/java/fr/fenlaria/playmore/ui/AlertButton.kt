/*
 * Bundles an alert button's label, style flags, enabled state and no-argument action.
 */
package fr.fenlaria.playmore.ui

/**
 * Only label and action are required; the flags default to non-destructive, non-bold and enabled.
 */
class AlertButton(
    val label: String,
    val destructive: Boolean = false,
    val bold: Boolean = false,
    val enabled: Boolean = true,
    val action: () -> Unit
)
