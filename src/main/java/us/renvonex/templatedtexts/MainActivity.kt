/*
 * Runs a step-through texting flow: the user picks a contact group and writes a message template,
 * then walks through the group's contacts one at a time, sending or skipping a personalized SMS
 * for each. MainActivity builds a MainViewModel from a DataStore-backed repository and the content
 * resolver, and turns its flows into Compose state. It keeps READ_CONTACTS and SEND_SMS grants in
 * two state flags, which are set from the permission launcher and rechecked on lifecycle changes.
 * A nullable current contact acts as the cursor: the Next button and each dialog choice move it
 * through contactsForGroup via onNext, and while it is non-null AlertView shows the filled-in
 * text. MainScreen renders the group picker, template editor and preview, and reports edits back
 * through callbacks.
 */
package us.renvonex.templatedtexts

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.telephony.SmsManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresPermission
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import us.renvonex.templatedtexts.ui.theme.TemplatedTextsTheme

/**
 * viewModel is a lateinit that onCreate assigns before setContent, so the composable callbacks
 * below can read it; reading it before that assignment throws.
 */
class MainActivity : ComponentActivity() {
    lateinit var viewModel: MainViewModel
    /**
     * Fills the template with interpolateText, then uses divideMessage to split a text longer than
     * one SMS into parts that the multipart call sends together. The null intents mean no sent or
     * delivery result is reported back.
     */
    fun sendSms(contact: Contact, template: String) {
        val sms: SmsManager = applicationContext.getSystemService(SmsManager::class.java)
        val message = interpolateText(contact, template)
        val messageParts = sms.divideMessage(message)

        sms.sendMultipartTextMessage(contact.phoneNumber, null, messageParts, null, null)
    }

    @RequiresPermission(Manifest.permission.SEND_SMS)
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val dataStore = getDataStore(this)
        val dataStoreRepository = DataStoreRepository(dataStore = dataStore)

        val contentResolver = applicationContext.contentResolver
        // The factory receives the DataStore-backed repository and the content resolver, the
        // dependencies MainViewModel is built from.
        val viewModelFactory = LoginViewModelFactory(
            dataStoreRepository,
            contentResolver = contentResolver,
        )

        // ViewModelProvider returns the same MainViewModel for this activity across configuration
        // changes, so state kept in it survives recreation.
        viewModel = ViewModelProvider(this, viewModelFactory).get(MainViewModel::class.java)

        enableEdgeToEdge()
        setContent {

            val prefs = viewModel.prefs.collectAsState(null)

            // Both flags start from the current grant, so the first composition does not ask for
            // permissions already held; the LaunchedEffect keyed on them reacts to every change.
            val hasContactsPermission = remember {
                mutableStateOf(
                    ContextCompat.checkSelfPermission(
                        applicationContext, Manifest.permission.READ_CONTACTS
                    ) == PackageManager.PERMISSION_GRANTED
                )
            }
            val hasSMSPermission = remember {
                mutableStateOf(
                    ContextCompat.checkSelfPermission(
                        applicationContext, Manifest.permission.SEND_SMS
                    ) == PackageManager.PERMISSION_GRANTED
                )
            }

            // A request names only the missing permissions, so one absent from the result map keeps
            // its state.
            val launcher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions()
            ) { result ->
                hasSMSPermission.value = result[Manifest.permission.SEND_SMS] ?: hasSMSPermission.value
                hasContactsPermission.value =
                    result[Manifest.permission.READ_CONTACTS] ?: hasContactsPermission.value
            }
            // The contact whose confirmation dialog is showing; null means no dialog, and the next
            // call to onNext starts from the first contact.
            val currentContact = remember {
                mutableStateOf<Contact?>(null)
            }
            val template = viewModel.template.collectAsState()
            val groupID = viewModel.groupID.collectAsState()
            val groups = viewModel.groups.collectAsStateWithLifecycle(listOf())
            val contactsForGroup = viewModel.contactsForGroup.collectAsState(listOf())

            // Advances to the contact after the current one, or clears it at the end of the list
            fun onNext() {
                val contacts = contactsForGroup.value
                // With an empty list nothing changes, so an open dialog stays on its contact.
                if (contacts.isEmpty()) return
                // idx stays null when the current contact is the last one or is no longer in the
                // list, for example after the group changed, and that clears the contact and
                // closes the dialog. With [A, B, C] and B current, the match at index 1 sets idx
                // to 2 and C becomes current; with C current, the last-index check leaves idx
                // null.
                var idx: Int? = null
                if (currentContact.value == null) {
                    idx = 0
                } else {
                    contacts.forEachIndexed { index, contact ->
                        if (contact.id == currentContact.value!!.id && index != contacts.size - 1) {
                            idx = index + 1
                        }
                    }
                }

                currentContact.value = if (idx == null) null else contacts[idx!!]
            }

            // Launch the permission request flow if the permission is not granted
            fun requestPermissions() {
                val requiredPermissions = mutableListOf<String>()

                // When contacts can already be read and no groups are loaded yet, this fetches the
                // group list.
                if (hasContactsPermission.value && groups.value.isEmpty()) {
                    viewModel.loadGroups()
                } else {
                    requiredPermissions.add(Manifest.permission.READ_CONTACTS)
                }

                // SEND_SMS is requested only while it is missing.
                if (!hasSMSPermission.value) {
                    requiredPermissions.add(Manifest.permission.SEND_SMS)
                }

                // The launcher runs only when something is requested, so no system prompt appears
                // when the list is empty.
                if (requiredPermissions.isNotEmpty()) {
                    launcher.launch(requiredPermissions.toTypedArray())
                }
            }

            // Keyed on both flags, this effect reruns after each grant change. Granting
            // READ_CONTACTS through the launcher therefore leads to loadGroups on the next run.
            LaunchedEffect(
                hasContactsPermission.value,
                hasSMSPermission.value,
            ) {
                requestPermissions()
            }

            val lifecycleOwner = LocalLifecycleOwner.current
            // The lifecycle state is collected as Compose state so the effect below reruns each
            // time the state changes.
            val currentState = lifecycleOwner.lifecycle.currentStateFlow.collectAsState()

            // Rechecks both grants on every lifecycle state change, so a permission switched on in
            // the settings screen is picked up when the activity resumes. Each changed value in
            // turn reruns the effect above.
            LaunchedEffect(currentState.value) {
                hasContactsPermission.value = ContextCompat.checkSelfPermission(
                    applicationContext, Manifest.permission.READ_CONTACTS
                ) == PackageManager.PERMISSION_GRANTED
                hasSMSPermission.value = ContextCompat.checkSelfPermission(
                    applicationContext, Manifest.permission.SEND_SMS
                ) == PackageManager.PERMISSION_GRANTED
            }

            // Send texts the current contact and then advances; skip only advances. Both go
            // through onNext, so acting on the last contact clears it and closes the dialog.
            if (currentContact.value != null) {
                AlertView(
                    template = template.value,
                    contact = currentContact.value!!,
                    onSend = {
                        if (currentContact.value != null) {
                            sendSms(currentContact.value!!, template.value)
                        }
                        onNext()
                    },
                    onSkip = { onNext() },
                )
            }
            TemplatedTextsTheme {
                // The top bar's Next button is enabled only for a non-empty group with both
                // permissions held. Pressed with no current contact, it opens the dialog for the
                // first contact.
                Scaffold(
                    modifier = Modifier.fillMaxSize(), topBar = {
                        TopAppBar(title = { Text("Texts.Templates") }, actions = {

                            IconButton(
                                onClick = { onNext() },
                                enabled = contactsForGroup.value.isNotEmpty() && hasContactsPermission.value && hasSMSPermission.value,
                            ) {
                                Text("Next")
                            }

                        }, colors = TopAppBarDefaults.topAppBarColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                            titleContentColor = MaterialTheme.colorScheme.primary,
                        )
                        )
                    }) { innerPadding ->
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(
                                start = 16.dp,
                                top = innerPadding.calculateTopPadding() + 16.dp,
                                end = 16.dp,
                            ),
                        verticalArrangement = Arrangement.Top,
                    ) {

                        // Shown while either permission is missing, this button opens this app's
                        // details page in system settings, where the user can grant permissions by
                        // hand. The lifecycle recheck above notices the change on return.
                        if (!hasSMSPermission.value || !hasContactsPermission.value) Button(onClick = {
                            val intent = Intent().apply {
                                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                data = Uri.fromParts("package", packageName, null)
                            }
                            startActivity(intent)
                        }) {
                            Text("Request Permissions")
                        }
                        // MainScreen receives plain values and reports group and template edits to
                        // the ViewModel, whose flows feed the new values back on the next
                        // composition.
                        MainScreen(
                            groupID = groupID.value,
                            groups = groups.value,
                            contactsForGroup = contactsForGroup.value,
                            hasContactPermission = hasContactsPermission.value,
                            message = template.value,
                            onGroupChange = { ID: Long -> viewModel.updateGroup(ID) },
                            onMessageChange = { template: String ->
                                viewModel.updateTemplate(
                                    template
                                )
                            },
                        )

                    }
                }
            }
        }
    }

}

@RequiresPermission(Manifest.permission.SEND_SMS)
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlertView(
    template: String,
    contact: Contact,
    onSend: () -> Unit,
    onSkip: () -> Unit,
) {
    // Uses the same interpolation as sendSms, so the quoted text matches what gets sent.
    val message = interpolateText(contact, template)


    // onDismissRequest does nothing, so back presses and outside taps leave the dialog open; it
    // closes only when the caller clears the current contact.
    AlertDialog(onDismissRequest = {}) {
        Card {
            Column(
                modifier = Modifier
                    .padding(vertical = 24.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("send to ${contact.name}?")
                Text("\"$message\"")
                Button(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp, horizontal = 24.dp),
                    onClick = onSend,
                ) { Text(text = "send") }
                Button(modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp, horizontal = 24.dp),
                    onClick = onSkip) { Text(text = "skip") }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    groupID: Long?,
    groups: List<ContactGroup>,
    contactsForGroup: List<Contact>,
    hasContactPermission: Boolean,
    message: String,
    onGroupChange: (Long) -> Unit,
    onMessageChange: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // Shows the title of the group whose id equals groupID, or an empty string when groupID is
    // null or matches no loaded group.
    val text = groups.find { it.id == groupID }?.title ?: ""

    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = {
            // The group picker only opens once contacts can be read
            if (hasContactPermission) {
                expanded = it
            }
        },
    ) {
        // onValueChange ignores typing, so the field only displays the chosen group. menuAnchor
        // ties the menu's position and toggling to this field.
        TextField(
            value = text,
            onValueChange = {},
            modifier = Modifier.menuAnchor(),
            enabled = hasContactPermission,
            label = { Text("Group") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            singleLine = true,
            colors = ExposedDropdownMenuDefaults.textFieldColors()
        )

        ExposedDropdownMenu(
            expanded = expanded, onDismissRequest = { expanded = false })
        {
            // Choosing a group reports its id upward and closes the menu; the field shows the new
            // title once groupID comes back changed.
            groups.forEach { group ->
                DropdownMenuItem(
                    text = { Text(group.title) },
                    onClick = {
                        onGroupChange(group.id)
                        expanded = false
                    }
                )
            }
        }
    }

    Spacer(Modifier.height(16.dp))

    // TokenTransformation changes only how the text is displayed; onMessageChange still receives
    // the raw template.
    TextField(
        value = message,
        onValueChange = onMessageChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Message") },
        supportingText = { Text("Tokens like \$givenName are filled in for each contact") },
        visualTransformation = TokenTransformation()
    )

    Spacer(Modifier.height(16.dp))
    Text("Preview:")
    // Uses the group's first contact and falls back to a fixed sample contact, so tokens are shown
    // filled in even when no group is chosen or the group is empty.
    Text(
        interpolateText(
            contactsForGroup.firstOrNull()
                ?: Contact(
                    id = 1234,
                    givenName = "Charles",
                    familyName = "Mingus",
                    name = "Charles Mingus",
                    phoneNumber = "999-555-5555"
                ),
            message
        )
    )
}

@Preview(showBackground = true)
@Composable
fun DefaultPreview() {
    // groupID 4567 matches "Group B", so the picker shows that title, and the preview is filled
    // from the single Jeff contact.
    MainScreen(
        4567L,
        listOf(ContactGroup(1234, "Group A"), ContactGroup(4567, "Group B")),
        listOf(
            Contact(
                id = 1234,
                givenName = "Jeff",
                familyName = "Contact",
                name = "Jeff Contact",
                phoneNumber = "999-999-9999"
            )
        ),
        true,
        "Hello \$givenName!",
        {},
        {}
    )
}

@Preview(showBackground = true)
@Composable
fun AlertPreview() {
    // Renders the confirmation dialog with a sample contact and no-op callbacks.
    AlertView("Hello \$givenName", Contact(
        id = 1234,
        givenName = "Jeff",
        familyName = "Contact",
        name = "Jeff Contact",
        phoneNumber = "999-999-9999"
    ), {}, {})
}
