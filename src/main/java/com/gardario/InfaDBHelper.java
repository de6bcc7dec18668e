/*
 * Opens the app's SQLite database (TvPlayer.db at version 28 with the short constructor), creates
 * its four tables and offers the three calls the login screen uses to save an account: setEpg,
 * setPlaylist and getPlaylistCount. Each call opens the database, does one piece of work and
 * closes it again, so no connection is held between calls. setEpg is meant to run before
 * setPlaylist, because the id it returns is what a playlist row stores as its main tvg source.
 */
package com.gardario;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

public class InfaDBHelper extends SQLiteOpenHelper {
    /**
     * The database name and version are fixed here; the second constructor lets a caller choose
     * both.
     */
    public InfaDBHelper(Context context) {
        super(context, "TvPlayer.db", null, 28);
    }

    public InfaDBHelper(@Nullable Context context, @Nullable String name, @Nullable SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // `tvg_sources` keeps `id` as its first column (setEpg reads column 0), and its unique url
        // makes a second insert of a saved source fail. The playlists' two tvg source ids
        // reference it, and ON DELETE SET NULL clears a playlist's link when its source row is deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `tvg_sources` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "`name` TEXT NOT NULL, " +
                "`url` TEXT NOT NULL UNIQUE, " +
                "`time_offset` INTEGER NOT NULL)");
        // The catchup and user_* columns are nullable and may be left out of an insert, but every
        // NOT NULL column here has no default, so a ContentValues missing any of them makes insert
        // return -1.
        String playlistsTable = "CREATE TABLE IF NOT EXISTS `playlists` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`name` TEXT NOT NULL, " +
                "`url` TEXT NOT NULL, " +
                "`is_vod` INTEGER NOT NULL, " +
                "`is_enabled` INTEGER NOT NULL, " +
                "`auto_update` INTEGER NOT NULL, " +
                "`include_vod` INTEGER NOT NULL, " +
                "`is_expanded` INTEGER NOT NULL, " +
                "`channel_count` INTEGER NOT NULL, " +
                "`tvg_urls` TEXT NOT NULL, " +
                "`tvg_shift` INTEGER NOT NULL, " +
                "`server_timezone` TEXT, " +
                "`catchup_type` INTEGER, " +
                "`catchup_days` INTEGER, " +
                "`catchup_source` TEXT, " +
                "`user_catchup_type` INTEGER, " +
                "`user_catchup_days` INTEGER, " +
                "`user_catchup_time_offset` INTEGER, " +
                "`is_visible_in_all_channels` INTEGER NOT NULL, " +
                "`is_visible_in_all_favorites` INTEGER NOT NULL, " +
                "`logos_priority` INTEGER NOT NULL, " +
                "`prev_groups_sorting` INTEGER NOT NULL, " +
                "`groups_sorting` INTEGER NOT NULL, " +
                "`main_tvg_source_id` INTEGER, " +
                "`additional_tvg_source_id` INTEGER, " +
                "`use_default_as_main_tvg_source` INTEGER NOT NULL, " +
                "`use_default_as_additional_tvg_source` INTEGER NOT NULL, " +
                "`position` INTEGER, " +
                "FOREIGN KEY(`main_tvg_source_id`) REFERENCES `tvg_sources`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL , " +
                "FOREIGN KEY(`additional_tvg_source_id`) REFERENCES `tvg_sources`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL " +
                ")";
        db.execSQL(playlistsTable);
        // Filled by the guide worker: a playlist's channels and a tvg source's programmes, which
        // match a channel by its tvg id; start and stop are epoch ms.
        db.execSQL("CREATE TABLE IF NOT EXISTS `channels` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "`playlist_id` INTEGER NOT NULL, `name` TEXT NOT NULL, `url` TEXT NOT NULL, `tvg_id` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `programs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "`source_id` INTEGER NOT NULL, `channel` TEXT, `title` TEXT, " +
                "`start` INTEGER NOT NULL, `stop` INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
    /**
     * Returns the source's row id, whether the row was just inserted or was already saved with the
     * same url, or -1 when neither the insert nor the lookup yields one. SQLiteDatabase.insert
     * reports a failed insert, such as a duplicate of the UNIQUE url, by returning -1 rather than
     * throwing, and that -1 is what routes control into the lookup below.
     */
    public int setEpg(ContentValues cv){
        long epgId = -1;
        SQLiteDatabase db=null;
        try {
            db=this.getWritableDatabase();
            epgId = db.insert("tvg_sources",null,cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Insert failed (e.g. source already exists): look up the existing id by url
        if( epgId == -1){
            Cursor mCursor=null;
            try {

                // sqlEscapeString quotes the url and doubles any quote inside it, so a url
                // containing ' stays one literal. LIMIT 1 is enough because url is unique.
                String sql="SELECT * FROM tvg_sources WHERE url="+ DatabaseUtils.sqlEscapeString((String) cv.get("url"))+" LIMIT 1";

                mCursor = db.rawQuery(sql,null);
                // When no row matches, moveToFirst returns false and getLong throws; the catch
                // then leaves epgId at -1.
                mCursor.moveToFirst();
                epgId= mCursor.getLong(0);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mCursor != null) {
                    mCursor.close();
                }
            }

        }
        // The handle is closed only here, after the lookup that reuses it.
        if(db != null){
            db.close();
        }
        // -1 survives the cast, so callers test for a positive id before linking it.
        return (int) epgId;
    }

    /**
     * Returns the new playlist's row id, or -1 when insert fails, for example when a NOT NULL
     * column is missing from cv.
     */
    public int setPlaylist(ContentValues cv) {
        SQLiteDatabase db = this.getWritableDatabase();
        long playlistInsertId = db.insert("playlists",null,cv);
        db.close();
        return (int) playlistInsertId;
    }

    /**
     * Counts all playlist rows. The login screen reads this before inserting, so 0 means the
     * account being saved will become the first playlist.
     */
    public int getPlaylistCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db,"playlists");
        db.close();
        return (int) count;
    }
}
