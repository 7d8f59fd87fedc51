// Stand-in for the transport runtime's event store (not served here): a SQLite database with the
// schema that is read (transport_contexts, events) in its plainest form, and the reader that turns
// context rows into TransportContexts. readCursor applies a reader to a cursor, then closes it.
package transportstore

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import transport.TransportContext

class EventDatabase(context: Context?, name: String?) : SQLiteOpenHelper(context, name, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, " +
                "priority INTEGER NOT NULL, extras BLOB)"
        )
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL REFERENCES transport_contexts(_id))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun getDatabase(): SQLiteDatabase = writableDatabase

    companion object {
        @JvmStatic
        fun readCursor(cursor: Cursor, reader: ContextListReader): Any? = cursor.use { reader.read(it) }
    }
}

class ContextListReader {
    fun read(cursor: Cursor): List<TransportContext> {
        val contexts = ArrayList<TransportContext>()
        while (cursor.moveToNext()) {
            contexts.add(TransportContext(cursor.getString(1), cursor.getInt(2), cursor.getBlob(3)))
        }
        return contexts
    }

    companion object {
        @JvmField
        val INSTANCE = ContextListReader()
    }
}
