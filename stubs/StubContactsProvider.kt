// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric lacks.
// A ContentProvider over an in-memory SQLite database that answers queries on ContactsContract.Groups
// and ContactsContract.Data with the projection, selection, arguments and order as given. Its rows come
// from stubs/contacts.tsv, or from the file that the system property "contacts" names.
package us.renvonex.templatedtexts.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import java.io.File
import org.robolectric.Robolectric

class StubContactsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    // Table name (the last segment of the content URI) to its columns, as ContactsContract names them.
    private val tables = mapOf(
        "groups" to listOf("_id INTEGER PRIMARY KEY", "title TEXT"),
        "data" to listOf(
            "_id INTEGER PRIMARY KEY", "contact_id INTEGER", "mimetype TEXT", "data1 TEXT", "data2 TEXT",
            "data3 TEXT", "display_name TEXT", "has_phone_number INTEGER"
        ),
    )

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        tables.forEach { (table, columns) -> db.execSQL("CREATE TABLE $table (${columns.joinToString()})") }
        // Each line: the table, then one value a column, tab-separated; an empty value is NULL.
        File(System.getProperty("contacts") ?: "stubs/contacts.tsv").readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .forEach { line ->
                val fields = line.split("\t")
                val values = ContentValues()
                tables.getValue(fields[0]).zip(fields.drop(1)) { column, value ->
                    values.put(column.substringBefore(" "), value.ifEmpty { null })
                }
                db.insertOrThrow(fields[0], null, values)
            }
        return true
    }

    private fun table(uri: Uri): String =
        uri.lastPathSegment?.takeIf { it in tables } ?: throw IllegalArgumentException("Unknown URI $uri")

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor = db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()

    companion object {
        fun register() {
            Robolectric.setupContentProvider(StubContactsProvider::class.java, ContactsContract.AUTHORITY)
        }
    }
}
