/*
 * Colours each $givenName or $name placeholder red in edited text, without changing any
 * characters.
 */
package us.renvonex.templatedtexts

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class TokenTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Kotlin turns each entry into backslash-dollar, so the regex matches a literal dollar
        // sign rather than end of line.
        val wordsToColor = listOf(
            "\\\$givenName",
            "\\\$name"
        )

        val regex = Regex(wordsToColor.joinToString("|"))
        val matchResults = regex.findAll(text.text)

        val annotatedString = buildAnnotatedString {
            append(text)
            matchResults.forEach { matchResult ->
                addStyle(
                    SpanStyle(color = Color.Red),
                    matchResult.range.first,
                    matchResult.range.last + 1
                )
            }
        }

        return TransformedText(
            text = annotatedString,
            offsetMapping = OffsetMapping.Identity
        )
    }
}
