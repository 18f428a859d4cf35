/*
 * Stored template and optional contact group ID, read back together.
 */
package us.renvonex.templatedtexts

data class UserPreferences(
    val template: String, val groupID: Long?
)
