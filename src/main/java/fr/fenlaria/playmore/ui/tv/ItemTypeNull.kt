/*
 * Content-type function that returns null for every item.
 */
package fr.fenlaria.playmore.ui.tv

/** Indirection de type de contenu nulle. */
object ItemTypeNull : (Any) -> Any? {

    override fun invoke(item: Any): Any? = null
}
