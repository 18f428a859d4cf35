/*
 * Wraps the app's composables in MaterialTheme with its default settings.
 */
package us.renvonex.templatedtexts.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun TemplatedTextsTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
