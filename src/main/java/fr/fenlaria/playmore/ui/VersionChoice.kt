package fr.fenlaria.playmore.ui

import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Media

/** Choix de version : le média et toutes ses variantes. */
class VersionChoice(val media: Media, val all: List<Media>, val catalog: Catalog, val pick: (Media) -> Unit)
