/*
 * Extends Catalog with version lookup: versions fetches the group sharing m's key, filters it by
 * year and sorts it by language then name, while bestVersion picks the top entry of that list by
 * language and then quality.
 */
package fr.fenlaria.playmore.core

/** The versions of [m] from the index (itself included), sorted FR → EN → others, then by name. */
fun Catalog.versions(m: Media): List<Media> {
    val listed = versionIndex[Versions.key(m.title, m.kind)].orEmpty()
    val vetted = Versions.compatible(listed, Versions.year(m))
    // m is appended if the index or the year check left it out, so the list is never empty.
    val withSelf = if (vetted.any { it.key == m.key }) vetted else vetted + m
    return withSelf.sortedWith { a, b ->
        Versions.compare(language(a), language(b)).let { if (it != 0) it else a.name.compareTo(b.name) }
    }
}

fun Catalog.language(m: Media) = Versions.language(m.name, category(m.categoryId)?.name)
fun Catalog.quality(m: Media) = Versions.quality(m.name, category(m.categoryId)?.name)
fun Catalog.variantTags(m: Media) = Versions.variantTags(m.name, category(m.categoryId)?.name)

/**
 * The best version available for a title.
 * Order: language FR→EN→other, then quality rank (4K→FHD→HD→…). Returns the best version if it is
 * different AND better (another language or a better quality), otherwise [m].
 */
fun Catalog.bestVersion(m: Media, all: List<Media> = versions(m)): Media {
    if (all.size < 2) return m
    val best = all.minWithOrNull { a, b ->
        val l = Versions.compare(language(a), language(b))
        if (l != 0) l else Versions.qualityRank(quality(a)) - Versions.qualityRank(quality(b))
    } ?: return m
    // A different entry wins only through another language or a strictly better quality rank; an
    // equal rank keeps m.
    val better = best.key != m.key &&
        (language(best) != language(m) ||
            Versions.qualityRank(quality(best)) < Versions.qualityRank(quality(m)))
    return if (better) best else m
}
