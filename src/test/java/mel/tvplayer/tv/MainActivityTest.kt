/*
 * Checks MainActivity's startup. The first start after a login fills channels and programmes and
 * clears the guide-update flag, and a second start does not reload. A failing playlist or source
 * is skipped, a device without leanback sees only the unsupported screen, and Add account opens
 * the login screen with the addAccount extra.
 */
package mel.tvplayer.tv

import android.widget.Button
import com.gardario.InfaDBHelper
import com.gardario.InfaLoginActivity
import com.mmedia.tivimate.R
import mel.tvplayer.tv.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {

    @Test
    fun firstStartAfterLoginLoadsChannelsAndProgrammesOnce() {
        login("bob", "hunter2")
        startMain()
        assertEquals(listOf(
            listOf("News One", "$base/live/news.tv.ts", "news.tv"),
            listOf("Sport One", "$base/live/sport.tv.ts", "sport.tv"),
            listOf("Kids", "$base/live/kids.tv.ts", "kids.tv")),
            rows("SELECT name, url, tvg_id FROM channels ORDER BY id"))
        // A stop - start of 3600000 ms means each programme lasts one hour, which shows that both
        // XMLTV times were parsed.
        assertEquals(listOf(
            listOf("news.tv", "Morning News", "3600000"),
            listOf("news.tv", "Noon News", "3600000"),
            listOf("sport.tv", "Match Live", "3600000")),
            rows("SELECT channel, title, stop - start FROM programs ORDER BY id"))
        assertFalse(prefs.getBoolean("infa_guide_update", true))

        // Clearing channels and starting again shows that the second start does not reload, since
        // the flag was cleared.
        InfaDBHelper(app).writableDatabase.delete("channels", null, null)
        startMain()
        assertTrue(rows("SELECT id FROM channels").isEmpty())
    }

    @Test
    fun aPlaylistOrGuideSourceThatFailsIsSkippedWhileTheOthersLoad() {
        login("alice", "secret")
        val db = InfaDBHelper(app).writableDatabase
        // Playlist 1 now points at a missing path and source 2 at an M3U url, which is not XMLTV,
        // so only playlist 2 and source 1 load.
        db.execSQL("UPDATE playlists SET url = ? WHERE id = 1", arrayOf("$base/missing"))
        db.execSQL("UPDATE tvg_sources SET url = ? WHERE id = 2", arrayOf("$base/get.php?username=alice-xc&password=pass1"))
        startMain()
        assertEquals(listOf(listOf("2", "3")), rows("SELECT playlist_id, count(*) FROM channels GROUP BY playlist_id"))
        assertEquals(listOf(listOf("1", "3")), rows("SELECT source_id, count(*) FROM programs GROUP BY source_id"))
    }

    @Test
    fun withoutTheTvFeatureOnlyTheNotSupportedScreenShowsAndCloseFinishes() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(activity.findViewById(R.id.container))
        activity.findViewById<Button>(R.id.btnClose).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun addAccountOpensTheLoginScreenToAddOne() {
        val main = startMain()
        main.findViewById<Button>(R.id.btnAddAccount).performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(InfaLoginActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("addAccount", false))
    }
}
