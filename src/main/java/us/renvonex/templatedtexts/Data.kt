/*
 * Reads data from Android's contacts provider and fills text templates with it.
 * getContactsForGroup matches the group ids that getAllContactGroups returns against membership
 * rows. getContactsForGroup collects a group's contact ids, then queries each contact's name and
 * phone rows and merges them into one Contact per id. interpolateText can then substitute that
 * contact into a template.
 */
package us.renvonex.templatedtexts

import android.content.ContentResolver
import android.provider.ContactsContract

/**
 * Returns an empty list if the query gives no cursor; with no sort order, groups keep the
 * provider's order.
 */
fun getAllContactGroups(contentResolver: ContentResolver): List<ContactGroup> {
    val contactGroups = mutableListOf<ContactGroup>()

    contentResolver.query(
        ContactsContract.Groups.CONTENT_URI,
        arrayOf(ContactsContract.Groups._ID, ContactsContract.Groups.TITLE),
        null, null, null
    )?.use { cursor ->
        val idColumn = cursor.getColumnIndex(ContactsContract.Groups._ID)
        val titleColumn = cursor.getColumnIndex(ContactsContract.Groups.TITLE)

        while (cursor.moveToNext()) {
            val groupId = cursor.getLong(idColumn)
            val groupTitle = cursor.getString(titleColumn)

            // A group with a null title is skipped.
            if (groupTitle != null) contactGroups.add(ContactGroup(groupId, groupTitle))
        }
    }

    return contactGroups
}

/**
 * Makes one query for the membership rows and then one query per member, so the query count grows
 * with group size.
 */
fun getContactsForGroup(contentResolver: ContentResolver, groupId: Long): List<Contact> {

    // Group membership rows whose data1 holds the group's row id
    val groupContactsCursor = contentResolver.query(
        ContactsContract.Data.CONTENT_URI,
        arrayOf(ContactsContract.Data.CONTACT_ID),
        ContactsContract.Data.DATA1 + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
        arrayOf(groupId.toString(), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE),
        null
    )

    // A repeated contact id is queried again, but the map below keeps one entry per id.
    val contactIdList = ArrayList<Long>()
    groupContactsCursor?.use { cursor ->
        val contactIdColumn = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)
        while(cursor.moveToNext()){
            val contactId = cursor.getLong(contactIdColumn)
            contactIdList.add(contactId)
        }
    }

    // Keyed by contact id and filled by copying, so each row updates the same entry; the map keeps
    // the order in which contacts were first added.
    val constructedContacts = mutableMapOf<Long, Contact>()

    for(contactID in contactIdList) {
        val projection = arrayOf(
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.HAS_PHONE_NUMBER,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)

        // The selection admits only structured-name and phone rows; the two MIME types are fixed
        // strings in the SQL and only the contact id is bound.
        contentResolver.query(ContactsContract.Data.CONTENT_URI, projection,
            ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " IN ('" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "', '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "')",
            arrayOf(contactID.toString()),
            null)?.use { cursor ->
            val linkedMimeType = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE)
            val hasNumber = cursor.getColumnIndex(ContactsContract.Data.HAS_PHONE_NUMBER)
            val linkedName = cursor.getColumnIndex((ContactsContract.Data.DISPLAY_NAME))
            val linkedNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val givenName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)
            val familyName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)
            while (cursor.moveToNext()) {
                val linkedMimeTypeResult = cursor.getString(linkedMimeType)
                val hasNumberResult = cursor.getInt(hasNumber)
                var linkedNameResult: String? = if (cursor.isNull(linkedName)) null else cursor.getString(linkedName)
                var linkedGivenNameResult: String? = if (cursor.isNull(givenName)) null else cursor.getString(givenName)
                var linkedFamilyNameResult: String? = if (cursor.isNull(familyName)) null else cursor.getString(familyName)
                var linkedNumberResult: String? = if (cursor.isNull(linkedNumber)) null else cursor.getString(linkedNumber)

                // Rows whose HAS_PHONE_NUMBER is not 1 are skipped, so a contact with no such row
                // is missing from the result.
                if(hasNumberResult == 1) {
                    // A phone row may arrive before the name row. The placeholder already holds the
                    // contact's id, so a contact with only phone rows keeps it too.
                    val currentContact =
                        constructedContacts[contactID] ?: Contact(contactID, "", "", "", "")

                    // A name row replaces all three names and keeps any phone number already
                    // stored; with several name rows, the last one read wins.
                    if (linkedMimeTypeResult == ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) {
                        constructedContacts.put(
                            contactID,
                            currentContact.copy(
                                id = contactID,
                                givenName = linkedGivenNameResult ?: "",
                                familyName = linkedFamilyNameResult ?: "",
                                name = linkedNameResult ?: ""
                            )
                        )
                    } else {
                        // By the selection any other row is a phone row; with two phone rows, the
                        // number from the later row overwrites the earlier.
                        constructedContacts.put(
                            contactID,
                            currentContact.copy(
                                phoneNumber = linkedNumberResult ?: ""
                            )
                        )
                    }
                }
            }
        }
    }

    // A contact that had phone rows but no name row comes back with empty names.
    return constructedContacts.values.toList()
}

fun interpolateText(contact: Contact, template: String): String {
    var returned = template

    // Plain, case-sensitive substring replacement: for a contact named Ann, "Hi $givenName"
    // becomes "Hi Ann", and "$names" becomes the display name plus "s". The phone number is not
    // substituted.
    returned = returned.replace("\$givenName", contact.givenName)
    returned = returned.replace("\$familyName", contact.familyName)
    returned = returned.replace("\$name", contact.name)

    return returned
}
