package us.renvonex.templatedtexts

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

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
    // Empty when groupID is null or matches no group in the list.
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
        // The empty onValueChange keeps this field read-only. The shown title changes only through
        // a menu pick, which goes through onGroupChange.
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

    // A visual transformation only changes how the text is drawn. The message passed to
    // onMessageChange stays exactly as typed.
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
    // When no group is selected or the group has no contacts, a sample contact fills the preview
    // so tokens still show as filled-in values.
    Text(
        interpolateText(
            contactsForGroup.firstOrNull()
                ?: Contact(
                    id = 1234,
                    givenName = "Charles",
                    familyName = "Mingus",
                    name = "Charles Mingus",
                    phone = "999-555-5555"
                ),
            message
        )
    )
}

@Preview(showBackground = true)
@Composable
fun DefaultPreview() {
    MainScreen(
        4567L,
        listOf(ContactGroup(1234, "Group A"), ContactGroup(4567, "Group B")),
        listOf(
            Contact(
                id = 1234,
                givenName = "Jeff",
                familyName = "Contact",
                name = "Jeff Contact",
                phone = "999-999-9999"
            )
        ),
        true,
        "Hello \$givenName!",
        {},
        {}
    )
}

/**
 * Shows the message filled in for one contact. Tapping outside and Cancel both call
 * onDismissRequest, and only Send calls onConfirmation.
 */
@Composable
fun AlertView(
    template: String,
    contact: Contact,
    onConfirmation: () -> Unit,
    onDismissRequest: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onClick = onConfirmation) {
                Text("Send")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismissRequest) {
                Text("Cancel")
            }
        },
        title = {
            Text("Send to ${contact.name}")
        },
        text = {
            Text(interpolateText(contact, template))
        }
    )
}

@Preview(showBackground = true)
@Composable
fun AlertPreview() {
    // Escaped so the preview gets the literal token rather than a Kotlin template.
    AlertView("Hello \$givenName", Contact(
        id = 1234,
        givenName = "Jeff",
        familyName = "Contact",
        name = "Jeff Contact",
        phone = "999-999-9999"
    ), {}, {})
}
