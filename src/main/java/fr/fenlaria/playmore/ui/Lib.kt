package fr.fenlaria.playmore.ui

import kotlin.Pair

/**
 * Third-party library shipped with the app: what it is for, its licence and
 * its links.
 */
class Lib(
  val name: String,
  val role: String,
  val licence: String,
  val links: List<Pair<String, String>>,
)
