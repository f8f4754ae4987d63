/*
 * Plain JUnit checks, with no Robolectric runner, of Parental PIN validation and hashing,
 * PremiumGrant expiry and its JSON round trip, and how Catalog.versions groups the releases of one
 * title. Each test builds its inputs inline and asserts only on return values.
 */
package fr.fenlaria.playmore.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules of core that need no Android host: parental PIN, Premium grant, versions of a title. */
class CoreRulesTest {

    @Test
    fun parentalPinIsFourDigitsAndCheckedByItsHash() {
        assertTrue(Parental.valid("0420"))
        // Only exactly four digits pass, so three characters fail, and so does a letter among
        // four.
        assertFalse(Parental.valid("042"))
        assertFalse(Parental.valid("04a0"))
        val stored = Parental.hash("0420")
        // The hash has a fixed length of 64, repeats for the same PIN and differs for 0421, so a
        // stored PIN is checked by comparing hashes.
        assertEquals(64, stored.length)
        assertEquals(stored, Parental.hash("0420"))
        assertNotEquals(stored, Parental.hash("0421"))
    }

    @Test
    fun premiumGrantIsValidUntilItExpires() {
        // Times are seconds held in a Double, so now + 3600 is one hour ahead and now - 1 is
        // already past.
        val now = System.currentTimeMillis() / 1000.0
        assertTrue(PremiumGrant(lifetime = true).valid)
        assertTrue(PremiumGrant(lifetime = false, expires = now + 3600, trial = true).valid)
        assertFalse(PremiumGrant(lifetime = false, expires = now - 1).valid)
        // With lifetime false and no expiry at all, the grant is not valid.
        assertFalse(PremiumGrant(lifetime = false).valid)
        // Written and read back, an absent expiry stays absent and the trial flag is kept.
        val back = PremiumGrant.of(PremiumGrant(lifetime = false, expires = now + 60, trial = true).json())!!
        assertEquals(true, back.trial)
        assertTrue(back.valid)
        assertNull(PremiumGrant.of(PremiumGrant(lifetime = true).json())!!.expires)
    }

    @Test
    fun versionsOfOneTitleAreGroupedFrenchFirst() {
        val fr = MovieItem("1", "Le Café [FR] HQ [1080p]", null, "MOVIE:1", "u1", year = "2004")
        val en = MovieItem("2", "Le Café (EN) [4K]", null, "MOVIE:2", "u2", year = "2005")
        val remake = MovieItem("3", "Le Café", null, "MOVIE:1", "u3", year = "2019")
        // fr and en differ in tags, quality and one year, the remake is 15 years after fr, and
        // other has its own title.
        val other = MovieItem("4", "La Table", null, "MOVIE:1", "u4")
        val catalog = Catalog(
            categories = listOf(Category("MOVIE:1", "Films [FR]", Kind.MOVIE), Category("MOVIE:2", "Films [EN]", Kind.MOVIE)),
            live = emptyList(), movies = listOf(en, fr, remake, other), series = emptyList(),
        )
        // Bracketed and parenthesised tags are expected to drop out of the key, so both titles
        // share one key.
        assertEquals(Versions.key(fr.title, Kind.MOVIE), Versions.key(en.title, Kind.MOVIE))
        // The remake, 15 years apart, is not a version of the 2004 film; French comes first.
        assertEquals(listOf("1", "2"), catalog.versions(en).map { it.id })
        // A title with no other version gives a list holding only itself.
        assertEquals(listOf("4"), catalog.versions(other).map { it.id })
    }
}
