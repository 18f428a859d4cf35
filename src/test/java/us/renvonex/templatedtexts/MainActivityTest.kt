package us.renvonex.templatedtexts

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.SEND_SMS
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import us.renvonex.templatedtexts.stubs.StubContactsProvider
import us.renvonex.templatedtexts.stubs.StubSmsService
import us.renvonex.templatedtexts.stubs.allowRequestedPermissions

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun setUp() {
        StubContactsProvider.register()
        StubSmsService.register()
    }

    private fun start(vararg granted: String): MainActivity {
        shadowOf(app).grantPermissions(*granted)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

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
        val activity = start()
        assertEquals(setOf(READ_CONTACTS, SEND_SMS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet())
        compose.onNodeWithText("Group").assertIsNotEnabled()
        compose.onNodeWithText("Request Permissions").performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:us.renvonex.templatedtexts", settings.dataString)

        allowRequestedPermissions(activity)
        compose.onNodeWithText("Request Permissions").assertDoesNotExist()
        compose.onNodeWithText("Group").performClick()
        compose.onNodeWithText("Band").assertIsDisplayed()
    }

    @Test
    fun allowingTheOneMissingPermissionLeavesBothGrantedAndSettles() {
        val activity = start(READ_CONTACTS)
        assertEquals(listOf(SEND_SMS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        allowRequestedPermissions(activity)
        compose.onNodeWithText("Request Permissions").assertDoesNotExist()
        compose.onNodeWithText("Group").performClick()
        compose.onNodeWithText("Band").assertIsDisplayed()
    }
}
