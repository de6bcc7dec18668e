package unnamed

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.Serializable

/** The process-wide handle on the app's database (TvPlayer.db), set by MainActivity. */
object Database {
    /**
     * Null until MainActivity.onCreate sets it, and never set on devices without the TV feature.
     */
    @JvmField
    var helper: SQLiteOpenHelper? = null
}

object NullChecks {
    @JvmStatic
    fun throwParameterIsNull(name: String): Nothing =
        throw NullPointerException("Parameter specified as non-null is null: $name")
}

/**
 * Serializable so PlayerFragment can carry it in its arguments.
 */
data class ChannelItem(val id: Long, val name: String, val url: String, val tvgId: String?) : Serializable

data class SearchItem(val id: Long, val name: String)

/** Runs a query, its values bound as parameters, and maps each row. */
fun <T> SQLiteDatabase.rows(sql: String, vararg args: String, row: (Cursor) -> T): List<T> =
    rawQuery(sql, args).use { c -> buildList { while (c.moveToNext()) add(row(c)) } }

/** [rows] on the process-wide database. */
fun <T> query(sql: String, vararg args: String, row: (Cursor) -> T): List<T> =
    Database.helper!!.readableDatabase.rows(sql, *args, row = row)

/**
 * Like every query, this throws if Database.helper is unset and runs on the caller's thread.
 * tvg_id may be null.
 */
fun loadChannel(id: Long): ChannelItem? =
    query("SELECT id, name, url, tvg_id FROM channels WHERE id = ?", id.toString()) {
        ChannelItem(it.getLong(0), it.getString(1), it.getString(2), it.getString(3))
    }.firstOrNull()

fun loadProgramTitle(id: Long): String? =
    query("SELECT title FROM programs WHERE id = ?", id.toString()) { it.getString(0) }.firstOrNull()
