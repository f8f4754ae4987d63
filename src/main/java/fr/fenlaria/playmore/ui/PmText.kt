/*
 * Plain Float text sizes from 32 down to 10; headline and body share 16.
 */
package fr.fenlaria.playmore.ui

/** App-wide type scale. */
object PmText {
    val largeTitle: Float = 32f
    val title: Float = 27f
    val title2: Float = 21f
    val title3: Float = 19f
    val headline: Float = 16f
    val body: Float = 16f
    val callout: Float = 15f
    val subheadline: Float = 14f
    val footnote: Float = 12f
    val caption: Float = 11f
    val caption2: Float = 10f
}
