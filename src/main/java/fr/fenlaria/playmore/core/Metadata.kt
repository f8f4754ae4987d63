package fr.fenlaria.playmore.core

/** Pour chaque œuvre, le premier média disponible dans le catalogue,
 *  une seule fois par groupe de versions. */
fun Catalog.available(works: List<Metadata.Work>): List<Media> {
    val out = mutableListOf<Media>()
    val seenKeys = mutableSetOf<String>()
    for (w in works) {
        val candidates = buildList {
            for (t in w.titles) addAll(versionIndex[Versions.key(t, w.kind)].orEmpty())
        }.distinctBy { it.key }
        val best = (w.year?.let { Versions.compatible(candidates, it) } ?: candidates).firstOrNull() ?: continue
        if (best.key in seenKeys) continue
        val all = versions(best)
        seenKeys.addAll(all.map { it.key })
        out.add(all.firstOrNull() ?: best)
    }
    return out
}
