/*
 * Refreshes the guide tables from the network in onUpdate, which runs two reloads in order:
 * enabled playlists into channels, then every tvg source into programs. reload serves both, taking
 * the owner column and a parser, and replaces each source's rows in its own transaction. The
 * parsers return ContentValues without the owner id, which reload adds just before inserting.
 */
package mel.tvplayer.tv.tvguide

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import android.util.Xml
import com.gardario.GuideWorker
import org.xmlpull.v1.XmlPullParser
import unnamed.rows
import java.io.StringReader
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The guide update that InfaHelper.updateGuide runs: downloads every enabled playlist (M3U) into
 * `channels` and every tvg source (XMLTV) into `programs`, replacing the rows each had. One whose
 * download or parse fails is skipped and keeps its rows.
 */
class GuideUpdateWorker(private val helper: SQLiteOpenHelper) : GuideWorker {

    override fun onUpdate(arg: Any?) {
        val db = helper.writableDatabase
        reload(db, "SELECT id, url FROM playlists WHERE is_enabled = 1", "channels", "playlist_id", ::parseM3u)
        reload(db, "SELECT id, url FROM tvg_sources", "programs", "source_id", ::parseXmltv)
    }

    private fun reload(db: SQLiteDatabase, sql: String, table: String, owner: String,
                       parse: (String) -> List<ContentValues>) {
        // The owner list is read fully and its cursor closed before any download starts.
        for ((id, url) in db.rows(sql) { it.getLong(0) to it.getString(1) }) {
            try {
                // Download and parse happen before the transaction opens, so a failure there
                // leaves the old rows untouched and no transaction spans network time.
                val values = parse(URL(url).readText())
                db.beginTransaction()
                try {
                    db.delete(table, "$owner = ?", arrayOf(id.toString()))
                    for (cv in values) {
                        cv.put(owner, id)
                        // insertOrThrow turns a constraint failure into an exception, which skips
                        // setTransactionSuccessful so endTransaction rolls back the delete too.
                        db.insertOrThrow(table, null, cv)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            } catch (e: Exception) {
                Log.w("GuideUpdate", "Skipped $url", e)
            }
        }
    }

    /** #EXTINF lines with tvg-id, the name after the last comma, then the stream url. */
    private fun parseM3u(text: String): List<ContentValues> {
        // A text without the header, such as an error page, throws here and reload skips it.
        require(text.startsWith("#EXTM3U")) { "Not an M3U playlist" }
        val channels = ArrayList<ContentValues>()
        var info: String? = null
        for (line in text.lines().map { it.trim() }) {
            if (line.startsWith("#EXTINF")) {
                info = line
            } else if (info != null && line.isNotEmpty() && !line.startsWith("#")) {
                channels += ContentValues().apply {
                    put("name", info.substringAfterLast(','))
                    put("url", line)
                    // For #EXTINF tvg-id="news.tv",News One the name is News One and tvg_id is
                    // news.tv; without the attribute, tvg_id is stored as null.
                    put("tvg_id", TVG_ID.find(info)?.groupValues?.get(1))
                }
                info = null
            }
        }
        return channels
    }

    /** <programme start stop channel><title>, times as "yyyyMMddHHmmss +0000". */
    private fun parseXmltv(text: String): List<ContentValues> {
        val time = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        val parser = Xml.newPullParser().apply { setInput(StringReader(text)) }
        val programs = ArrayList<ContentValues>()
        // Only start tags are handled, and a title attaches to the latest programme, so a title
        // before any programme is dropped.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "programme" -> programs += ContentValues().apply {
                    put("channel", parser.getAttributeValue(null, "channel"))
                    // A missing or malformed time throws, so one bad programme fails the whole
                    // source.
                    put("start", time.parse(parser.getAttributeValue(null, "start"))!!.time)
                    put("stop", time.parse(parser.getAttributeValue(null, "stop"))!!.time)
                }
                "title" -> programs.lastOrNull()?.put("title", parser.nextText())
            }
        }
        return programs
    }

    private companion object {
        val TVG_ID = Regex("tvg-id=\"([^\"]*)\"")
    }
}
