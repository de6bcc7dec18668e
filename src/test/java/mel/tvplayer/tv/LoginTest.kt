/*
 * Drives the login screen against the served panel data and checks what a login leaves behind:
 * saved playlists and guide sources, the inited flag, and a scheduled restart into MainActivity.
 * Other tests cover an empty field, a refusal, how accounts are named and share a guide source,
 * and how the launcher forwards once inited.
 */
package mel.tvplayer.tv

import android.app.AlarmManager
import android.content.Intent
import android.view.View
import com.gardario.InfaLoginActivity
import com.gardario.UserAccountModel
import mel.tvplayer.tv.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {

    @Test
    fun loginSavesEachAccountAsPlaylistWithItsGuideSourceAndRestartsIntoMain() {
        login("alice", "secret")
        // Each account becomes one playlist joined to its main guide source, in account order.
        assertEquals(listOf(
            listOf("SAMPLETV1", "$base/get.php?username=alice-xc&password=pass1&type=m3u_plus&output=ts",
                "$base/xmltv.php?username=alice-xc&password=pass1"),
            listOf("SAMPLETV2", "$base/get.php?username=alice-m3u&password=pass2&type=m3u_plus&output=ts",
                "$base/xmltv.php?username=alice-m3u&password=pass2")),
            rows("SELECT p.name, p.url, s.url FROM playlists p JOIN tvg_sources s ON s.id = p.main_tvg_source_id ORDER BY p.id"))
        assertTrue(prefs.getBoolean("inited", false))
        // The restart is an alarm whose pending intent targets MainActivity, not a direct activity
        // start.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(MainActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }

    @Test
    fun emptyFieldSendsNoRequestAndRefusalShowsTheServerReason() {
        // An empty password gets the local message, not a server reason.
        assertEquals("Please fill all fields.", message(login("alice", "")))
        val refused = login("alice", "wrong")
        assertEquals("Login Failed! : Wrong username or password", message(refused))
        // After a refusal, the login button is enabled again and no playlist was saved.
        assertTrue(refused.window.decorView.findViewWithTag<View>("3").isEnabled)
        assertTrue(rows("SELECT id FROM playlists").isEmpty())
    }

    @Test
    fun accountsAreNamedByHostAndShareASavedGuideSource() {
        val accounts = listOf("first-host.example" to "u", "fifth-host.example" to "u$", "fifth-host.example" to "u@",
            "fifth-host.example" to "u", "unknown.example" to "u").map { (host, user) ->
            UserAccountModel().apply {
                url = "http://$host"; username = user; accountType = "m3u"
                m3uUrl = "http://$host/list.m3u"; m3uEpgUrl = "http://guide.example/epg.xml"
            }
        }
        // onLoginSuccess is called directly, without the network, with five accounts sharing one
        // EPG url.
        Robolectric.buildActivity(InfaLoginActivity::class.java).setup().get().onLoginSuccess(ArrayList(accounts))
        // All five playlists point at guide source 1, so the shared EPG url is saved once; only
        // the first has use_default_as_main_tvg_source set.
        assertEquals(listOf(
            listOf("T-S-One", "http://first-host.example/list.m3u", "1", "1"),
            listOf("T-S~FLIX", "http://fifth-host.example/list.m3u", "1", "0"),
            listOf("T-S~TP-FLIX", "http://fifth-host.example/list.m3u", "1", "0"),
            listOf("T-S~TP", "http://fifth-host.example/list.m3u", "1", "0"),
            listOf("SAMPLETV5", "http://unknown.example/list.m3u", "1", "0")),
            rows("SELECT name, url, main_tvg_source_id, use_default_as_main_tvg_source FROM playlists ORDER BY id"))
    }

    @Test
    fun onceInitedTheLauncherForwardsToMainUnlessAddingAnAccount() {
        prefs.edit().putBoolean("inited", true).commit()
        val forwarded = Robolectric.buildActivity(InfaLoginActivity::class.java).setup().get()
        assertTrue(forwarded.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(forwarded).nextStartedActivity.component!!.className)
        // The addAccount extra keeps the login screen open even when inited is set.
        val adding = Robolectric.buildActivity(InfaLoginActivity::class.java, Intent().putExtra("addAccount", true)).setup().get()
        assertFalse(adding.isFinishing)
        assertNull(shadowOf(adding).nextStartedActivity)
    }
}
