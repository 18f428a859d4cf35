/*
 * Holds one contact's id, given, family and display names, and phone number.
 */
package us.renvonex.templatedtexts

data class Contact(val id: Long, val givenName: String, val familyName: String, val name: String, val phoneNumber: String)
