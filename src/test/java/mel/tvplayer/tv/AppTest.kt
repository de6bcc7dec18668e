package mel.tvplayer.tv

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.gardario.InfaDBHelper
import com.gardario.InfaLoginActivity
import com.mmedia.tivimate.R
import com.sun.net.httpserver.HttpServer
import mel.tvplayer.tv.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import unnamed.rows
import java.nio.file.Paths

/**
 * Serves the stand-in in stubs/ where the login_url setting points, and runs AsyncTasks as soon as
 * they are started, so a login or guide update has ended when its call returns.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication()!!
    /**
     * The stub listens on login_url's own port. Removing "/login" gives the base that its playlist
     * and guide URLs use.
     */
    val base = app.getString(R.string.login_url).removeSuffix("/login")
    /**
     * A getter, so each use reads the preferences fresh.
     */
    val prefs get() = app.getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE)!!
    private lateinit var stub: HttpServer

    @Before
    fun startStub() {
        // AsyncTasks run inline on the starting thread, so a login or guide update has ended when
        // its call returns.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        stub = PanelStub.start(Uri.parse(base).port, Paths.get("stubs/panel.txt"))
    }

    @After
    fun stopStub() = stub.stop(0)

    /**
     * A fresh helper reads the same database file. Values come back as text, so numbers compare as
     * strings such as "3600000".
     */
    fun rows(sql: String) = InfaDBHelper(app).readableDatabase.rows(sql) { c -> List(c.columnCount) { c.getString(it) } }

    /** Opens the launcher's activity and logs in with these details. */
    fun login(username: String, password: String): InfaLoginActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launcher entry must be the login activity.
        assertEquals(InfaLoginActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(InfaLoginActivity::class.java, launch).setup().get()
        val root = activity.window.decorView
        root.findViewWithTag<EditText>("etAccountName").setText("Home")
        // The login views are found by tag: "1" username, "2" password, "3" submit, "5" message.
        root.findViewWithTag<EditText>("1").setText(username)
        root.findViewWithTag<EditText>("2").setText(password)
        root.findViewWithTag<Button>("3").performClick()
        // Runs the main-thread work that the click posted.
        idle()
        return activity
    }

    fun message(activity: InfaLoginActivity) = activity.window.decorView.findViewWithTag<TextView>("5").text.toString()

    fun startMain(): MainActivity {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, while work off the main thread goes on. */
    fun settle(condition: () -> Boolean) {
        // Gives up after 500 rounds of about 10 ms each, plus idle time.
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("Timed out")
    }
}
