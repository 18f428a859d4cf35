/*
 * Drives MainActivity under Robolectric against StubContactsProvider and StubSmsService, finding
 * Compose nodes by their text and clicking or typing into them. setUp registers both stubs and
 * clears the saved settings before each test. start then grants the chosen permissions and builds
 * the activity, so a test that grants nothing meets the permission request. savedPrefs reads the
 * DataStore back directly, letting a test wait for saves before a restart. Two tests call
 * getContactsForGroup and TokenTransformation without building any activity.
 */
package us.renvonex.templatedtexts

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.SEND_SMS
import android.app.Application
import android.provider.Settings
import android.telephony.SmsManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import us.renvonex.templatedtexts.stubs.StubContactsProvider
import us.renvonex.templatedtexts.stubs.StubSmsService
import us.renvonex.templatedtexts.stubs.allowRequestedPermissions

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        StubContactsProvider.register()
        StubSmsService.register()
        // The app's one DataStore outlives each test's application: start every test with nothing saved.
        runBlocking { getDataStore(app).edit { it.clear() } }
    }

    /**
     * The permissions are granted on the shadow application before the activity is built, so they
     * already count as held when it is created. setup runs the activity through create, start and
     * resume.
     */
    private fun start(vararg granted: String): ActivityController<MainActivity> {
        shadowOf(app).grantPermissions(*granted)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Opens the Group picker, then taps the entry with the given title.
     */
    private fun pickGroup(title: String) {
        compose.onNodeWithText("Group").performClick()
        compose.onNodeWithText(title).performClick()
    }

    /**
     * Builds a new repository over the same shared store and blocks the test thread until the
     * first stored value arrives.
     */
    private fun savedPrefs() = runBlocking { DataStoreRepository(getDataStore(app)).getPrefsFlow().first() }

    @Test
    fun startShowsTitleNextGroupMessageAndPreview() {
        start()
        compose.onNodeWithText("Texts.Templates").assertIsDisplayed()
        compose.onNodeWithText("Next").assertIsDisplayed()
        compose.onNodeWithText("Group").assertIsDisplayed()
        compose.onNodeWithText("Message").assertIsDisplayed()
        compose.onNodeWithText("Preview:").assertIsDisplayed()
    }

    @Test
    fun startAsksForMissingPermissionsAndAllowingThemLoadsTheGroups() {
        val activity = start().get()
        // With nothing granted, both permissions are asked for in one request. Comparing the two
        // as sets ignores their order.
        assertEquals(setOf(READ_CONTACTS, SEND_SMS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet())
        compose.onNodeWithText("Group").assertIsNotEnabled()
        compose.onNodeWithText("Request Permissions").performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The Request Permissions button opens this app's page in system settings, named by the
        // package in the data URI.
        assertEquals("package:us.renvonex.templatedtexts", settings.dataString)

        // Once both permissions are allowed, the button disappears and the picker is enabled and
        // lists the provider's groups.
        allowRequestedPermissions(activity)
        compose.onNodeWithText("Request Permissions").assertDoesNotExist()
        compose.onNodeWithText("Group").performClick()
        compose.onNodeWithText("Band").assertIsDisplayed()
    }

    @Test
    fun allowingTheOneMissingPermissionLeavesBothGrantedAndSettles() {
        val activity = start(READ_CONTACTS).get()
        // Holding READ_CONTACTS already, the request asks only for SEND_SMS.
        assertEquals(listOf(SEND_SMS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        allowRequestedPermissions(activity)
        // Waits for the screen to settle: the request loop never let it.
        compose.onNodeWithText("Request Permissions").assertDoesNotExist()
    }

    @Test
    fun groupPickerListsTheProviderGroupsAndShowsThePick() {
        start(READ_CONTACTS, SEND_SMS)
        compose.onNodeWithText("Group").performClick()
        compose.onNodeWithText("Band").assertIsDisplayed()
        compose.onNodeWithText("Neighbours").assertIsDisplayed()
        compose.onNodeWithText("Family").performClick()
        compose.onNodeWithText("Group").assertTextContains("Family")
        compose.onNodeWithText("Band").assertDoesNotExist()
    }

    @Test
    fun messageFillsThePreviewForTheGroupsFirstContactOrTheSampleContact() {
        start(READ_CONTACTS, SEND_SMS)
        // Typed a key at a time, as a user types: each key saves the message.
        "Hi \$givenName \$familyName (\$name)".forEach { compose.onNodeWithText("Message").performTextInput("$it") }
        // With no group picked, the preview fills in a sample contact, Charles Mingus. Picking
        // Band switches it to that group's first contact.
        compose.onNodeWithText("Hi Charles Mingus (Charles Mingus)").assertIsDisplayed()
        pickGroup("Band")
        compose.onNodeWithText("Hi Ella Fitzgerald (Ella Fitzgerald)").assertIsDisplayed()
        pickGroup("Neighbours")
        compose.onNodeWithText("Hi Charles Mingus (Charles Mingus)").assertIsDisplayed()
    }

    @Test
    fun tokenTransformationColoursGivenNameAndNameAndKeepsTheText() {
        val typed = "Hi \$givenName \$familyName \$name"
        val shown = TokenTransformation().filter(AnnotatedString(typed)).text
        assertEquals(typed, shown.text)
        // Worked spans: "Hi " is 3 characters, so "$givenName" (10 characters) covers 3 until 13.
        // "$familyName" then runs from 14 to 24 and gets no span. After the space at 25, "$name"
        // covers 26 until 31.
        assertEquals(listOf(3 until 13, 26 until 31), shown.spanStyles.map { it.start until it.end })
    }

    @Test
    fun messageAndGroupComeBackAtTheNextStart() {
        val first = start(READ_CONTACTS, SEND_SMS)
        compose.onNodeWithText("Message").performTextInput("Hello")
        pickGroup("Family")
        // Saves finish asynchronously, so the test waits until both the message and Family (group
        // 2) have reached the store. Only then does it destroy the activity, so the second start
        // reads them back.
        compose.waitUntil { savedPrefs() == UserPreferences("Hello", 2) }
        first.pause().stop().destroy()

        // The permissions granted above stay on the shadow application for this second start.
        start()
        compose.onNodeWithText("Message").assertTextContains("Hello")
        compose.onNodeWithText("Group").assertTextContains("Family")
    }

    @Test
    fun groupContactsTakeNamesFromNameRowsAndNumberFromPhoneRowsAndNeedANumber() {
        // Each Contact is built here from an id, a given name, a family name, a display name and a
        // phone number.
        assertEquals(
            listOf(
                Contact(1, "Ella", "Fitzgerald", "Ella Fitzgerald", "555-0101"),
                Contact(2, "Miles", "Davis", "Miles Davis", "555-0102"),
            ),
            getContactsForGroup(app.contentResolver, 1),
        )
        // Only membership rows count: Nina's note "3" does not make her a neighbour.
        assertEquals(listOf<Contact>(), getContactsForGroup(app.contentResolver, 3))
        // A contact with no name row keeps its own id.
        assertEquals(5L, getContactsForGroup(app.contentResolver, 2).last().id)
    }

    @Test
    fun nextWalksTheGroupSendingOrSkippingEachContact() {
        start(READ_CONTACTS, SEND_SMS)
        pickGroup("Band")
        compose.onNodeWithText("Message").performTextInput("Hi \$givenName")
        compose.onNodeWithText("Next").performClick()
        // Next asks about the group's first contact and quotes the filled message. Tapping send
        // hands the message to SmsManager, and Robolectric's shadow records the number and parts.
        compose.onNodeWithText("send to Ella Fitzgerald?").assertIsDisplayed()
        compose.onNodeWithText("\"Hi Ella\"").assertIsDisplayed()
        compose.onNodeWithText("send").performClick()
        val sms = shadowOf(app.getSystemService(SmsManager::class.java))
        assertEquals("555-0101", sms.lastSentMultipartTextMessageParams.destinationAddress)
        assertEquals(listOf("Hi Ella"), sms.lastSentMultipartTextMessageParams.parts)

        // Clearing the record lets the null check below show that skip sent nothing.
        sms.clearLastSentMultipartTextMessageParams()
        compose.onNodeWithText("send to Miles Davis?").assertIsDisplayed()
        compose.onNodeWithText("skip").performClick()
        assertNull(sms.lastSentMultipartTextMessageParams)
        // Skipping Miles closes the dialog that asked about him.
        compose.onNodeWithText("send to Miles Davis?").assertDoesNotExist()
    }

    @Test
    fun previewsRenderTheirSampleTexts() {
        // The previews are rendered in a plain ComponentActivity rather than MainActivity, and
        // their sample texts are checked.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            DefaultPreview()
            AlertPreview()
        }
        compose.onNodeWithText("Group").assertTextContains("Group B")
        compose.onNodeWithText("Hello Jeff!").assertExists()
        compose.onNodeWithText("send to Jeff Contact?").assertExists()
        compose.onNodeWithText("\"Hello Jeff\"").assertExists()
    }
}
