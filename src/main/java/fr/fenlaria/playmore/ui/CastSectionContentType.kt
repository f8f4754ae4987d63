/*
 * Reports no content type for any index, but still reads items[index], so an out-of-range index
 * throws.
 */
package fr.fenlaria.playmore.ui

/** Pas de type de contenu ; l'accès garde la vérification de l'indice. */
class CastSectionContentType(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
