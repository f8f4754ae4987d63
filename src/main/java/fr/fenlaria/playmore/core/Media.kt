/*
 * Shared fields of catalog items; key joins kind and id so equal ids across kinds differ, and
 * title cleans name.
 */
package fr.fenlaria.playmore.core

/** Élément commun du catalogue. */
sealed interface Media {
    val id: String
    val name: String
    val poster: String?
    val categoryId: String
    val rating: Double?
    val year: String?
    val genre: String?
    val added: Double?

    val kind: Kind

    /** Clé « kind:id ». */
    val key: String get() = "${kind.name}:$id"

    val title: String get() = Titles.clean(name)
}
