/*
 * Holds the screen state: the chosen contact group ID and message template, seeded once from
 * stored preferences, plus the contact groups read through the content resolver. The prefs flow is
 * cold, so seeding happens only while something collects it. Each update sets its flow at once,
 * then saves on the IO dispatcher. contactsForGroup queries contacts again whenever the groups or
 * the ID change.
 */
package us.renvonex.templatedtexts

import android.content.ContentResolver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    private val dataStoreRepository: DataStoreRepository,
    private val contentResolver: ContentResolver
) : ViewModel() {
    /**
     * Only loadGroups sets this, and nothing here resets it to false.
     */
    var permissionGranted = false

    private val _groupID: MutableStateFlow<Long?> = MutableStateFlow(null)
    val groupID: StateFlow<Long?> = _groupID
    private val _template = MutableStateFlow("")
    val template: StateFlow<String> = _template

    // Copies the stored preferences into the state flows once, as they first arrive: a later save
    // coming back would undo what was typed since.
    val prefs = dataStoreRepository.getPrefsFlow().take(1).map {
        _groupID.update { _ -> it.groupID }
        _template.update { _ -> it.template }
    }

    private val _groups = MutableStateFlow<List<ContactGroup>>(listOf())
    val groups: Flow<List<ContactGroup>> = _groups.asStateFlow()
    /**
     * Gives an empty list until a group ID is chosen and loadGroups has emitted a non-empty list,
     * so no contact query runs before that.
     */
    val contactsForGroup = combine(groups, groupID) { groups, groupID ->
        if (groupID != null && groups.isNotEmpty()) {
            getContactsForGroup(contentResolver, groupID)
        } else {
            listOf()
        }
    }

    /**
     * Sets permissionGranted before reading, then loads the groups on viewModelScope, which runs
     * on the main dispatcher by default.
     */
    fun loadGroups() {
        permissionGranted = true
        viewModelScope.launch {
            val newGroups = getAllContactGroups(contentResolver)
            // This emission makes contactsForGroup run its query again for the current ID.
            _groups.emit(newGroups)
        }
    }

    fun updateTemplate(template: String) {
        _template.update { template }
        // The flow has already changed, so the UI does not wait for the disk write.
        viewModelScope.launch(Dispatchers.IO) { dataStoreRepository.saveTemplate(template) }
    }

    fun updateGroup(groupID: Long) {
        _groupID.update { groupID }
        viewModelScope.launch(Dispatchers.IO) { dataStoreRepository.saveGroup(groupID) }
    }
}
