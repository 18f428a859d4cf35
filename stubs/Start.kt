// The start: launches MainActivity under Robolectric, its host here, with the stand-ins of stubs/,
// answers the app's permission request with "allow" as a user would, prints what the screen shows and
// saves a picture of it as target/screen.png, then opens the Group picker and prints it.
// Run it as the README says (mvn test -Dtest=Start); it is not part of the test run.
package us.renvonex.templatedtexts.stubs

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import us.renvonex.templatedtexts.MainActivity

/** Answers the activity's last permission request as a user who taps "allow" on each permission. */
fun allowRequestedPermissions(activity: Activity) {
    val request = shadowOf(activity).lastRequestedPermission
    shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
    activity.runOnUiThread {
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StubContactsProvider.register()
        StubSmsService.register()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        allowRequestedPermissions(activity)
        compose.waitForIdle()
        println("== The screen")
        printScreen()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(picture saved as target/screen.png)")
        compose.onNodeWithText("Group").performClick()
        println("== The Group picker, opened")
        printScreen()
    }

    private fun printScreen() = compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::print)

    private fun print(node: SemanticsNode) {
        val config = node.config
        val field = config.getOrNull(SemanticsProperties.EditableText)
        val texts = (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(field?.text))
            .filter { it.isNotEmpty() }
        val kind = if (field != null) "field" else if (SemanticsActions.OnClick in config) "button" else "text"
        val state = if (SemanticsProperties.Disabled in config) " (disabled)" else ""
        if (texts.isNotEmpty()) println("$kind: ${texts.joinToString(" | ")}$state")
        node.children.forEach(::print)
    }
}
