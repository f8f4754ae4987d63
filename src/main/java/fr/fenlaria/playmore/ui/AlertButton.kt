/*
 * Bundles an alert button's text, style flags, enabled state and no-argument action.
 */
package fr.fenlaria.playmore.ui

/**
 * Only text and onClick are required; the flags default to non-destructive, non-primary, not the
 * cancel button, and enabled. Primary and cancel buttons are drawn semibold.
 */
class AlertButton(
    val text: String,
    val destructive: Boolean = false,
    val primary: Boolean = false,
    val cancel: Boolean = false,
    val enabled: Boolean = true,
    val onClick: () -> Unit
)
