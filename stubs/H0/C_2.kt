// Stand-ins for package H0 (SQLite helper internals, not served here). C_2 is the database callback handed to the
// opener S0.h_2: it carries the schema version and is handed the opener's create/upgrade calls, with which it does
// nothing here (its members are not revealed by the caller). F_2 is a type only.
package H0

import android.database.sqlite.SQLiteDatabase

open class C_2(val version: Int) {
    open fun onCreate(db: SQLiteDatabase) {}
    open fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}

class F_2
