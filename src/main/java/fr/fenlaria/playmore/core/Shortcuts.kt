package fr.fenlaria.playmore.core

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import fr.fenlaria.playmore.MainActivity
import fr.fenlaria.playmore.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Shortcuts {

    /**
     * Id of the search shortcut; clear skips this id, so search survives it.
     */
    private const val SEARCH = "search"

    fun setup(context: Context) = runCatching {
        val existing = ShortcutManagerCompat.getDynamicShortcuts(context)
        // Pushes only when the search shortcut is absent, so calling setup repeatedly adds
        // nothing.
        if (existing.none { it.id == SEARCH }) {
            ShortcutManagerCompat.pushDynamicShortcut(
                context, ShortcutInfoCompat.Builder(context, SEARCH)
                    .setShortLabel("Rechercher")
                    .setLongLabel("Rechercher une chaîne, un film, une série")
                    .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher))
                    .setIntent(intent(context, "playmore://search"))
                    .setRank(0)
                    .build()
            )
        }
    }

    suspend fun watched(context: Context, ch: LiveItem, rank: Int = 1) =
        push(context, "live:${ch.id}", Titles.clean(ch.name), "playmore://live/${ch.id}", ch.logo, rank)

    /**
     * Pushes the titles of [keys] (Ma liste, then the recently watched) that [catalog] holds outside
     * the [locked] categories as shortcuts to their playmore:// links, as many as the launcher takes
     * beside search; a channel goes through watched.
     */
    suspend fun donate(context: Context, catalog: Catalog, keys: List<String>, locked: Set<String>) {
        val room = ShortcutManagerCompat.getMaxShortcutCountPerActivity(context) - 1
        val items = keys.distinct().mapNotNull { key ->
            if (key.startsWith("live:")) catalog.live.firstOrNull { "live:${it.id}" == key } else catalog.find(key)
        }
        items.filter { (if (it is LiveItem) it.categoryId else (it as Media).categoryId) !in locked }
            .take(room.coerceAtLeast(0)).forEachIndexed { i, item ->
                if (item is LiveItem) watched(context, item, i + 1)
                else if (item is Media) push(context, item.key, item.title,
                    "playmore://media/${item.kind.name.lowercase()}/${item.id}", item.poster, i + 1)
            }
    }

    private suspend fun push(context: Context, id: String, name: String, link: String, image: String?, rank: Int) {
        // Falls back to the launcher icon whenever logo yields null.
        val icon = logo(context, image)?.let { IconCompat.createWithAdaptiveBitmap(it) }
            ?: IconCompat.createWithResource(context, R.mipmap.ic_launcher)
        runCatching {
            ShortcutManagerCompat.pushDynamicShortcut(
                context, ShortcutInfoCompat.Builder(context, id)
                    .setShortLabel(name.take(24))
                    .setLongLabel("Regarder $name")
                    .setIcon(icon)
                    .setIntent(intent(context, link))
                    .setRank(rank)
                    .build()
            )
        }
    }

    /**
     * Removes every dynamic shortcut except search.
     */
    fun clear(context: Context) = runCatching {
        val watched = ShortcutManagerCompat.getDynamicShortcuts(context)
            .map { it.id }
            .filter { it != SEARCH }
        ShortcutManagerCompat.removeDynamicShortcuts(context, watched)
    }

    private fun intent(context: Context, link: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(link), context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

    private suspend fun logo(context: Context, url: String?): Bitmap? {
        // Returns null for a blank URL, a failed request, or a result that is not a
        // BitmapDrawable.
        if (url.isNullOrBlank()) return null
        val drawable = withContext(Dispatchers.IO) {
            ImageLoader(context).execute(
                ImageRequest.Builder(context).data(url).allowHardware(false).size(256).build()
            ) as? SuccessResult
        }?.drawable ?: return null
        val src = (drawable as? BitmapDrawable)?.bitmap ?: return null

        // Centre the logo at half size on a black adaptive-icon canvas
        val size = 432
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.BLACK)
        // For a 200x100 source, scale = min(216/200, 216/100) = 1.08, so w=216, h=108, and the
        // target rect is (108,162)-(324,270).
        val scale = minOf(size * 0.5f / src.width, size * 0.5f / src.height)
        val w = src.width * scale
        val h = src.height * scale
        canvas.drawBitmap(
            src,
            null,
            Rect(
                ((size - w) / 2).toInt(), ((size - h) / 2).toInt(),
                ((size + w) / 2).toInt(), ((size + h) / 2).toInt()
            ),
            null
        )
        return out
    }
}
