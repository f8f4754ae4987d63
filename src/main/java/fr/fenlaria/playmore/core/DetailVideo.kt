/*
 * One video of a title's page: a YouTube id and the label shown under it.
 */
package fr.fenlaria.playmore.core

data class DetailVideo(val id: String, val label: String)
