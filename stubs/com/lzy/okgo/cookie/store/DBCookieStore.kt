// Stand-in for OkGo's DBCookieStore (OkGo is not served): keeps the cookies that responses set in the app's
// SQLite database, by host.
package com.lzy.okgo.cookie.store

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import okhttp3.Cookie
import okhttp3.HttpUrl

class DBCookieStore(context: Context) : SQLiteOpenHelper(context, "okgo.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE cookie (host TEXT, name TEXT, cookie TEXT, PRIMARY KEY (host, name))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun saveCookie(url: HttpUrl, cookies: List<Cookie>) = cookies.forEach {
        val values = ContentValues().apply {
            put("host", url.host)
            put("name", it.name)
            put("cookie", it.toString())
        }
        writableDatabase.insertWithOnConflict("cookie", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** The host's cookies that have not expired and match the url. */
    fun loadCookie(url: HttpUrl): List<Cookie> =
        readableDatabase.rawQuery("SELECT cookie FROM cookie WHERE host = ?", arrayOf(url.host)).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }
                .mapNotNull { Cookie.parse(url, it) }
                .filter { it.expiresAt > System.currentTimeMillis() && it.matches(url) }
                .toList()
        }
}
