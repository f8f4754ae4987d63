/*
 * These are plain float constants with no unit attached. Several share a value: title3 and
 * headline are 36, body and subheadline 28, footnote and caption2 22.
 */
package fr.fenlaria.playmore.ui.tv

/**
 * Tailles de texte de l'interface télé, sur le modèle des gabarits
 * title/body/caption…
 */
object TvText {
    const val largeTitle = 72f
    const val title = 54f
    const val title2 = 46f
    const val title3 = 36f
    const val headline = 36f
    const val body = 28f
    const val callout = 29f
    const val subheadline = 28f
    const val footnote = 22f
    const val caption = 24f
    const val caption2 = 22f
}
