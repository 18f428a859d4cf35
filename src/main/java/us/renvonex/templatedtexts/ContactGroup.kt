/*
 * Pairs a contact group's row id with its title from the provider.
 */
package us.renvonex.templatedtexts

data class ContactGroup(val id: Long, val title: String)
