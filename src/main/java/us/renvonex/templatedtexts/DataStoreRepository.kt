/*
 * Persists the user's message template and chosen contact group in one Preferences DataStore named
 * settings, and reads them back as a flow of UserPreferences. getDataStore hands out the shared
 * store, and DataStoreRepository wraps it. Each save runs its own edit of a single key, so saving
 * one value leaves the other as it was.
 */
package us.renvonex.templatedtexts

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * The app's one Preferences DataStore, shared by every activity of the process.
 */
fun getDataStore(context: Context): DataStore<Preferences> = context.settingsDataStore

class DataStoreRepository(private val dataStore: DataStore<Preferences>) {
    private val templateKey = stringPreferencesKey("template")
    private val groupIDKey = longPreferencesKey("groupID")

    fun getPrefsFlow(): Flow<UserPreferences> = dataStore.data.map {
        // An unsaved template reads as an empty string, and an unsaved group stays null.
        UserPreferences(template = it[templateKey] ?: "", groupID = it[groupIDKey])
    }

    suspend fun saveTemplate(template: String) {
        dataStore.edit { it[templateKey] = template }
    }

    suspend fun saveGroup(groupID: Long) {
        dataStore.edit { it[groupIDKey] = groupID }
    }
}
