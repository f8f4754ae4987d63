package fr.fenlaria.playmore.ui

/** Une étape du tutoriel : la cible [target], l'onglet [tab], un titre et un texte. */
class TourStep(val target: String?, val tab: String?, val title: String, val text: String)
