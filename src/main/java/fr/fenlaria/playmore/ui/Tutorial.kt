/*
 * Holds the key naming the tutorial-seen state.
 */
package fr.fenlaria.playmore.ui

/** Clé d'état : le tutoriel a été vu. */
object Tutorial {
    const val KEY = "pm.tutorialSeen"
}
