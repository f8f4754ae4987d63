/*
 * Lists the supported source formats: Xtream and M3U.
 */
package fr.fenlaria.playmore.core

enum class SourceType { XTREAM, M3U }
