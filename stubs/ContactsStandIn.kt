package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import org.robolectric.Robolectric

/**
 * Stand-in for the phone's contacts provider (ContactsContract.AUTHORITY), which Robolectric does
 * not have. It keeps contacts and their numbers in an in-memory SQLite database and answers the
 * URIs the app reads: Contacts (all, or one by id), CommonDataKinds.Phone (all, or one row by id)
 * and PhoneLookup by number. The tests and the start register it with a few contacts.
 */
class ContactsStandIn : ContentProvider() {
    private val db: SQLiteDatabase = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER, photo_uri TEXT)")
        execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)")
        execSQL(
            "CREATE VIEW phone_rows AS SELECT phones._id AS _id, contact_id, data1, display_name, photo_uri " +
                "FROM phones JOIN contacts ON contacts._id = phones.contact_id"
        )
    }

    override fun onCreate() = true

    /** Adds a contact with one number and returns its id. */
    fun add(name: String, number: String): Long {
        val id = db.insert("contacts", null, ContentValues().apply {
            put("display_name", name)
            put("has_phone_number", 1)
        })
        db.insert("phones", null, ContentValues().apply {
            put("contact_id", id)
            put("data1", number)
        })
        return id
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor? {
        val segments = uri.pathSegments
        return when {
            segments == listOf("contacts") -> db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder)
            segments.size == 2 && segments[0] == "contacts" ->
                db.query("contacts", projection, "_id = ?", arrayOf(segments[1]), null, null, null)
            segments == listOf("data", "phones") -> db.query("phone_rows", projection, selection, selectionArgs, null, null, sortOrder)
            segments.size == 3 && segments[1] == "phones" ->
                db.query("phone_rows", projection, "_id = ?", arrayOf(segments[2]), null, null, null)
            segments.size == 2 && segments[0] == "phone_lookup" -> {
                // A lookup matches on the digits of the number, as the phone's own lookup ignores
                // spaces, dashes and brackets.
                val digits = segments[1].filter { it.isDigit() }
                val ids = db.query("phones", arrayOf("contact_id", "data1"), null, null, null, null, null).use { c ->
                    generateSequence { if (c.moveToNext()) c else null }
                        .filter { it.getString(1).filter(Char::isDigit) == digits }
                        .map { it.getLong(0).toString() }.toList()
                }
                db.query("contacts", projection, "_id IN (${ids.joinToString { "?" }})", ids.toTypedArray(), null, null, null)
            }
            else -> null
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    companion object {
        /** Registers the stand-in for ContactsContract.AUTHORITY in the running Robolectric app. */
        fun install(): ContactsStandIn =
            Robolectric.setupContentProvider(ContactsStandIn::class.java, ContactsContract.AUTHORITY)
    }
}
