/*
 * Holds the parsed catalog and answers lookups and listings from it. The category index is built
 * at construction, while the key index, version groups and newest lists are built lazily on first
 * use and then reused. newestOf feeds recent, which feeds topRated, so the 300-item cap bounds
 * both listings.
 */
package fr.fenlaria.playmore.core

/** Le catalogue, découpé en catégories. */
class Catalog(
    val categories: List<Category>,
    val live: List<LiveItem>,
    val movies: List<MovieItem>,
    val series: List<SeriesItem>,
    /** Les infos de l'abonnement, quand le serveur les donne. */
    val timezone: String? = null,
    val maxConnections: Int? = null,
    val expDate: Long? = null,
    /** L'adresse de la grille des programmes, quand le serveur la donne. */
    val epgUrl: String? = null,
) {
    private val byId = categories.associateBy { it.id }

    /** Les plus récents, calculés une seule fois par genre. */
    private val newest: Map<Kind, List<Media>> by lazy {
        mapOf(Kind.MOVIE to newestOf(movies), Kind.SERIES to newestOf(series))
    }

    /** Trié par date d'ajout si plus de dix éléments en ont une, sinon l'ordre
     *  du serveur inversé ; au plus 300 éléments. */
    private fun newestOf(all: List<Media>): List<Media> {
        val dated = all.filter { it.added != null }
        // Example: with 50 items of which 8 are dated, all 50 are reversed, undated ones included;
        // with 12 dated, only those 12 are sorted and the undated ones are dropped.
        val sorted = if (dated.size > 10) dated.sortedByDescending { it.added } else all.reversed()
        return sorted.take(300)
    }

    /** Les films et séries regroupés par clé de version, calculés une seule fois. */
    val versionIndex: Map<String, List<Media>> by lazy {
        (movies.asSequence<Media>() + series.asSequence()).groupBy { m ->
            Versions.key(m.title, m.kind)
        }
    }

    /**
     * On duplicate keys the later item wins, so a series replaces a movie with the same key.
     */
    private val byKey: Map<String, Media> by lazy {
        (movies.asSequence<Media>() + series.asSequence()).associateBy { m -> m.key }
    }

    fun category(id: String): Category? = byId[id]

    fun categories(kind: Kind): List<Category> = categories.filter { it.kind == kind }

    /**
     * Any kind other than MOVIE returns the series list.
     */
    fun media(kind: Kind): List<Media> = if (kind == Kind.MOVIE) movies else series

    /** Le plus récent d'abord. */
    fun recent(kind: Kind, limit: Int = 30): List<Media> = (newest[kind] ?: emptyList()).take(limit)

    /** Les mieux notées parmi les 300 plus récentes, triées par note. Repli : les
     *  plus récentes s'il y a moins de `limit` éléments notés. */
    fun topRated(kind: Kind, limit: Int = 10): List<Media> {
        val base = recent(kind, 300)
        // Null ratings count as 0 and are excluded. Example: with limit 10 and only 7 rated items,
        // the 10 newest are returned instead, unrated ones included.
        val rated = base.filter { (it.rating ?: 0.0) > 0 }
            .sortedByDescending { it.rating }
        return (if (rated.size >= limit) rated else base).take(limit)
    }

    /**
     * Scans movies then series on every call with no index and stops after limit matches, so
     * movies fill the result first.
     */
    fun inCategory(id: String, limit: Int = 21): List<Media> =
        (movies.asSequence<Media>() + series.asSequence())
            .filter { it.categoryId == id }
            .take(limit)
            .toList()

    fun find(key: String): Media? = byKey[key]

    val hasMovies get() = movies.isNotEmpty()
    val hasSeries get() = series.isNotEmpty()
}
