/*
 * Lists the categories that catalogue content can belong to.
 */
package fr.fenlaria.playmore.core

enum class Kind {
    LIVE,
    MOVIE,
    SERIES,
}
