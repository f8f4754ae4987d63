/*
 * Navigation targets form a sealed hierarchy, so a when over Route can be exhaustive without an
 * else branch.
 */
package fr.fenlaria.playmore.ui

import fr.fenlaria.playmore.core.Kind
import fr.fenlaria.playmore.core.Media

/**
 * Destinations de navigation : une [Detail] porte son média, une [Category] son type et un
 * identifiant facultatif, une [Person] un nom et une photo facultative.
 */
sealed class Route {

    /**
     * As data classes, routes with equal fields compare equal, and a null id differs from every
     * string.
     */
    data class Category(val kind: Kind, val id: String?) : Route()

    data class Detail(val media: Media) : Route()

    /** Fiche personne : nom et photo facultative. */
    data class Person(val name: String, val photo: String?) : Route()
}
