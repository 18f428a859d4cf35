package us.renvonex.templatedtexts

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import us.renvonex.templatedtexts.stubs.StubContactsProvider
import us.renvonex.templatedtexts.stubs.StubSmsService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        StubContactsProvider.register()
        StubSmsService.register()
    }

    @Test
    fun startShowsTitleNextGroupMessageAndPreview() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Texts.Templates").assertIsDisplayed()
        compose.onNodeWithText("Next").assertIsDisplayed()
        compose.onNodeWithText("Group").assertIsDisplayed()
        compose.onNodeWithText("Message").assertIsDisplayed()
        compose.onNodeWithText("Preview:").assertIsDisplayed()
    }
}
