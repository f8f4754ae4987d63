/*
 * Holds a playlist source's name, kind, URL and optional credentials.
 */
package fr.fenlaria.playmore.core

data class Source(
    val name: String,
    val type: SourceType,
    val url: String,
    val username: String = "",
    val password: String = ""
)
