/*
 * Turns M3U playlist text into a Catalog of live channels, movies and series, plus the guide URL
 * from the header. parse reads lines in order and carries the attributes of the last #EXTINF, and
 * any #EXTGRP group, over to the next non-comment line, which is the stream URL. That line is
 * classed as series, movie or live from its path, file extension and an episode pattern in its
 * name. Categories and series are created on first use and keep first-seen order, and episodes are
 * sorted once every line has been read.
 */
package fr.fenlaria.playmore.core

/** Parser de playlists M3U/M3U8. */
object M3u {

    // Hachage FNV-1a 32 bits, rendu en base 36.
    fun hash(s: String): String {
        // The mask after each multiply keeps only the low 32 bits, so h stays non-negative and
        // fits easily in a Long.
        var h = 0x811c9dc5L
        for (ch in s) {
            h = h xor ch.code.toLong()
            h = (h * 16777619L) and 0xFFFFFFFFL
        }
        // Since h is never negative, the text holds only digits and lowercase letters.
        return h.toString(36)
    }

    /**
     * Matches key="value" pairs; attrs lowercases keys, and when a key repeats, associate keeps
     * the last value.
     */
    private val attrRe = Regex("([\\w-]+)=\"([^\"]*)\"")

    private fun attrs(line: String): Map<String, String> =
        attrRe.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2] }

    // Titre après la virgule hors guillemets.
    private fun titleOf(extinf: String): String {
        // Quote toggling skips commas inside attribute values; the title is the trimmed text after
        // the last comma outside quotes, or empty when there is none.
        var inQuotes = false
        var comma = -1
        extinf.forEachIndexed { i, c ->
            if (c == '"') inQuotes = !inQuotes
            else if (c == ',' && !inQuotes) comma = i
        }
        return if (comma < 0) "" else extinf.substring(comma + 1).trim()
    }

    /**
     * Either a year in parentheses anywhere, e.g. "Alien (1979) VF" gives 1979, or a bare year at
     * the end, e.g. "Dune 2021" gives 2021.
     */
    private val yearRe = Regex("\\(((?:19|20)\\d{2})\\)|\\b((?:19|20)\\d{2})\\s*$")

    private fun yearOf(name: String): String? =
        yearRe.find(name)?.let { it.groupValues[1].ifEmpty { it.groupValues[2] } }

    private val vodExt = Regex("\\.(mp4|mkv|avi|mov|m4v|wmv|flv|webm|mpg|mpeg)$", RegexOption.IGNORE_CASE)

    /**
     * Groups are the text before, season, episode and the rest, e.g. "Lost S01E05 Pilot" gives
     * "Lost", 1, 5 and " Pilot".
     */
    private val episodeRe = Regex("^(.*?)[\\s._-]*\\bS(\\d{1,2})[\\s._-]*E(\\d{1,3})\\b(.*)$", RegexOption.IGNORE_CASE)

    fun parse(text: String): Catalog {
        // Only the first 4096 characters are searched, case ignored, so the header need not be the
        // very first line.
        if (!Regex("#EXTM3U", RegexOption.IGNORE_CASE).containsMatchIn(text.take(4096))) {
            throw PlaymoreError("Ce lien ne renvoie pas une playlist M3U valide.")
        }

        val categoryMap = linkedMapOf<String, Category>()
        val live = mutableListOf<LiveItem>()
        val movies = mutableListOf<MovieItem>()
        val seriesMap = linkedMapOf<String, SeriesItem>()
        var urlTvg: String? = null

        // Ajoute une catégorie si absente, retourne l'id « kind:name ».
        fun cat(kind: Kind, name: String): String {
            // The kind is part of the id, so one group name used for live and movies yields two
            // categories.
            val id = "${kind.name}:$name"
            if (categoryMap[id] == null) categoryMap[id] = Category(id, name, kind)
            return id
        }

        var info = EXTINF()

        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty()) continue

            when {
                // A header without a guide URL, or with an empty one, leaves urlTvg null; only the
                // first comma-separated URL is kept.
                line.startsWith("#EXTM3U") -> {
                    val header = attrs(line)
                    urlTvg = (header["url-tvg"] ?: header["x-tvg-url"])?.split(',')?.firstOrNull()?.trim()
                        ?.takeIf { it.isNotEmpty() }
                }
                line.startsWith("#EXTINF") -> info = EXTINF(attrs(line), titleOf(line), "")
                line.startsWith("#EXTGRP:") -> info.group = line.removePrefix("#EXTGRP:").trim()
                // Every line not starting with # is taken as a stream URL; other # lines are
                // ignored.
                !line.startsWith("#") -> {
                    val name = info.title.ifEmpty {
                        info.tvg["tvg-name"] ?: line.substringBefore('?').substringAfterLast('/')
                    }.ifEmpty { "Sans titre" }
                    // A non-empty group-title wins, then the #EXTGRP group, then "Sans catégorie".
                    val category = info.tvg["group-title"]?.takeIf { it.isNotEmpty() }
                        ?: info.group.ifEmpty { "Sans catégorie" }
                    val image = info.tvg["tvg-logo"]?.takeIf { it.isNotEmpty() }
                    // The id hashes the whole line, query included, while url drops the query and
                    // serves only for classification.
                    val id = hash(line)
                    val url = line.substringBefore('?')
                    val episode = episodeRe.find(name)
                    // An episode pattern in the name makes a series unless the path has /live/,
                    // e.g. "News S01E01" on a /live/ URL stays live.
                    val isSeries = url.contains("/series/", true) ||
                        (episode != null && !url.contains("/live/", true))
                    val isMovie = !isSeries && (url.contains("/movie/", true) || vodExt.containsMatchIn(url))

                    when {
                        isSeries -> {
                            val seriesName = (episode?.groupValues?.get(1) ?: name)
                                .trim(' ', '-', '.', '_', ':', '|').ifEmpty { name }
                            val key = "$category|$seriesName"
                            // The first episode creates the series with its poster and year; later
                            // episodes leave them unchanged.
                            val series = seriesMap[key] ?: SeriesItem(
                                id = hash(key),
                                name = seriesName,
                                poster = image,
                                categoryId = cat(Kind.SERIES, category),
                                year = yearOf(seriesName),
                                episodes = emptyList(),
                            )
                            val epName = episode?.groupValues?.get(4)?.trim(' ', '-', '.', '_', ':', '|').orEmpty().ifEmpty { name }
                            // Without a match, the season defaults to 1 and the number to the next
                            // position, e.g. the third such line becomes episode 3.
                            val season = episode?.groupValues?.get(2)?.toIntOrNull() ?: 1
                            val number = episode?.groupValues?.get(3)?.toIntOrNull()
                                ?: ((series.episodes?.size ?: 0) + 1)
                            val ep = Episode(id = id, title = epName, season = season, episode = number, url = line, image = image)
                            seriesMap[key] = series.copy(episodes = (series.episodes ?: emptyList()) + ep)
                        }
                        isMovie -> {
                            val catId = cat(Kind.MOVIE, category)
                            movies.add(
                                MovieItem(
                                    id = id,
                                    name = name,
                                    poster = image,
                                    categoryId = catId,
                                    url = line,
                                    year = yearOf(name),
                                ),
                            )
                        }
                        else -> {
                            val catId = cat(Kind.LIVE, category)
                            live.add(
                                LiveItem(
                                    id = id,
                                    name = name,
                                    logo = image,
                                    categoryId = catId,
                                    url = line,
                                    epgId = info.tvg["tvg-id"],
                                    num = info.tvg["tvg-chno"]?.toIntOrNull(),
                                ),
                            )
                        }
                    }
                    // Le groupe reste acquis jusqu'au prochain #EXTINF.
                    info = EXTINF(group = info.group)
                }
            }
        }

        // Épisodes dans l'ordre saison/épisode.
        val series = seriesMap.values.map { s ->
            s.copy(episodes = s.episodes!!.sortedWith(compareBy({ it.season }, { it.episode })))
        }

        // Header lines alone, or comments only, end here with an error.
        if (live.isEmpty() && movies.isEmpty() && series.isEmpty()) {
            throw PlaymoreError("La playlist est vide.")
        }

        return Catalog(
            categories = categoryMap.values.toList(),
            live = live,
            movies = movies,
            series = series,
            epgUrl = urlTvg,
        )
    }

    /**
     * Holds the pending #EXTINF data; group is mutable so a following #EXTGRP can set it.
     */
    private data class EXTINF(
        val tvg: Map<String, String> = emptyMap(),
        val title: String = "",
        var group: String = "",
    )
}
