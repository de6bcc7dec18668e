/*
 * Drives the main activity under Robolectric through its guide, search and guide-source screens
 * and checks what their list and text views show, after a login done in setup. Each test opens a
 * screen by clicking its button, reads the shared list view, and hands the expected state to
 * settle before asserting. Timed behaviour is checked by moving the main looper's clock a fixed
 * number of milliseconds and asserting before and after.
 */
package mel.tvplayer.tv

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.mmedia.tivimate.R
import kotlinx.coroutines.runBlocking
import mel.tvplayer.tv.player.ui.PlayerFragment
import mel.tvplayer.tv.search.ui.SearchFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import unnamed.SearchItem
import unnamed.TurnOnChannelCoroutine
import java.time.Duration

class ScreensTest : AppTest() {
    private val main by lazy { startMain() }

    @Before
    fun loadGuide() {
        login("bob", "hunter2")
    }

    /**
     * Every screen opened here shows its rows in a view with id list, looked up only after the
     * click and idle().
     */
    private fun open(button: Int): ListView {
        main.findViewById<Button>(button).performClick()
        idle()
        return main.findViewById(R.id.list)
    }

    /**
     * A list without an adapter counts as empty instead of throwing, so this can sit in a settle
     * condition before the screen has data.
     */
    private fun ListView.items() = List(adapter?.count ?: 0) { adapter.getItem(it).toString() }

    @Test
    fun guideRowsShowTheProgrammeOnNow() {
        val rows = main.findViewById<LinearLayout>(R.id.rows)
        settle {
            // One entry per guide row, in order; the third row has no programme on now and shows
            // an empty name.
            List(rows.childCount) { rows.getChildAt(it).findViewById<TextView>(R.id.tvProgram).text.toString() } ==
                listOf("Morning News", "Match Live", "")
        }
    }

    @Test
    fun searchNarrowsByNameAndChoosingOneOpensThePlayerOnIt() {
        val list = open(R.id.btnSearch)
        val search = main.supportFragmentManager.findFragmentById(R.id.container) as SearchFragment
        main.findViewById<EditText>(R.id.etSearch).setText("one")
        settle { list.items() == listOf("News One", "Sport One") }
        // Position 1 of the narrowed list is Sport One, the channel the player checks below
        // expect.
        list.performItemClick(null, 1, 0)
        settle { main.supportFragmentManager.findFragmentById(R.id.container) is PlayerFragment }
        val player = main.supportFragmentManager.findFragmentById(R.id.container) as PlayerFragment
        val view = player.requireView()
        val channels = view.findViewById<View>(R.id.channels).findViewById<ListView>(R.id.list)
        val programs = view.findViewById<View>(R.id.programs).findViewById<ListView>(R.id.list)
        // The player lists three channels, more than the two search matches, and one programme for
        // the chosen channel.
        settle { channels.items().size == 3 && programs.items().size == 1 }
        assertEquals("Sport One", view.findViewById<TextView>(R.id.tvChannelName).text.toString())
        assertTrue(programs.items()[0].matches(Regex("\\d\\d:\\d\\d Match Live")))
        // The flag is false when the player first shows and true once the clock moves 200 ms, so
        // it is set by a delayed main-thread task.
        assertFalse(player.recentChannelsReady)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(player.recentChannelsReady)

        val current = search.currentChannel!!
        // Turning on the channel already playing must keep the same PlayerFragment and add no
        // second back-stack entry; pending transactions are run first so the checks see any the
        // update queued.
        runBlocking { TurnOnChannelCoroutine(search, SearchItem(current.id, current.name), current, true).update(this) }
        main.supportFragmentManager.executePendingTransactions()
        assertSame(player, main.supportFragmentManager.findFragmentById(R.id.container))
        assertEquals(1, main.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun choosingAGuideSourceShowsItsNameAndUrlAfter100ms() {
        val list = open(R.id.btnSources)
        settle { list.items() == listOf("SAMPLETV1.epg") }
        list.performItemClick(null, 0, 0)
        val source = main.findViewById<TextView>(R.id.tvSource)
        // Empty right after the click; the text only appears when the looper advances 100 ms.
        assertEquals("", source.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The account's credentials stay percent-encoded in the shown guide URL.
        assertEquals("SAMPLETV1.epg\n$base/xmltv.php?username=bob-xc&password=p%26ss%20%233", source.text.toString())
    }
}
