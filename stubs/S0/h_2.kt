// Stand-in for the SQLite helper's database opener S0.h_2 (not served here), on android's SQLiteOpenHelper.
// noBackup (its meaning shown by the caller's error text) puts the database file in the app's no-backup directory.
// What the fifth argument means is not revealed; it is only recorded. Create/upgrade are handed to the callback.
package S0

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

class h_2(context: Context, val name: String, val callback: H0.C_2, val noBackup: Boolean, val fifth: Boolean) :
    SQLiteOpenHelper(context, if (noBackup) File(context.noBackupFilesDir, name).path else name, null, callback.version),
    R0.d_2 {
    override fun onCreate(db: SQLiteDatabase) = callback.onCreate(db)
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = callback.onUpgrade(db, oldVersion, newVersion)
}
