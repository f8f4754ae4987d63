/*
 * Checks that Backup.seal writes the stored source and my-list into a file that Backup.open
 * restores only with the same passphrase, and that a wrong passphrase and foreign bytes fail with
 * distinct messages.
 */
package fr.fenlaria.playmore.core

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupTest {

    @Test
    fun backupSealedWithAPassphraseOpensOnlyWithIt() {
        val storage = Storage(ApplicationProvider.getApplicationContext())
        storage.saveSource(Source("Maison", SourceType.M3U, "http://iptv.example/get.php"))
        storage.saveMyList(listOf("MOVIE:7"))
        val file = Backup.seal(storage, "cheval de bois")

        val back = Backup.open(file, "cheval de bois")
        assertEquals("http://iptv.example/get.php", back.getJSONObject("source").getString("url"))
        assertEquals("MOVIE:7", back.getJSONArray("mylist").getString(0))

        // A passphrase that differs by one word gives Backup.WRONG, not the not-a-backup message.
        val wrong = assertThrows(PlaymoreError::class.java) { Backup.open(file, "cheval de fer") }
        assertEquals(Backup.WRONG, wrong.message)
        // Bytes that were never sealed must give the separate not-a-backup message.
        val notABackup = assertThrows(PlaymoreError::class.java) { Backup.open(ByteArray(64), "cheval de bois") }
        assertEquals("Ce fichier n'est pas une sauvegarde Playmore.", notABackup.message)
    }
}
