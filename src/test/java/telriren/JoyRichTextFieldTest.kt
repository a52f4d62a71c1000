package telriren

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import telriren.fields.RichTextField

class JoyRichTextFieldTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun showsTheTextWithItsStyles() {
        // End is offset plus length: "Hello" is 0 to 5 and "world" is 6 to 11.
        val value = """{"blocks":[{"text":"Hello world","inlineStyleRanges":[""" +
            """{"offset":0,"length":5,"style":"BOLD"},{"offset":0,"length":5,"style":"fontsize-24"},""" +
            """{"offset":6,"length":5,"style":"color-rgb(10, 20, 30)"}],"data":{"text-align":"center"}}]}"""
        rule.setContent { JoyRichTextField(RichTextField("r", value)) }
        val layouts = mutableListOf<TextLayoutResult>()
        // Asking the node for its layout gives the spans actually laid out, not just the parsed
        // data.
        rule.onNodeWithText("Hello world").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        val input = layouts.single().layoutInput
        // Each style range becomes its own span, even where ranges overlap; a set ignores span
        // order.
        assertEquals(
            setOf(
                Triple(0, 5, SpanStyle(fontWeight = FontWeight.Bold)),
                Triple(0, 5, SpanStyle(fontSize = 24.sp)),
                Triple(6, 11, SpanStyle(color = Color(10, 20, 30)))
            ),
            input.text.spanStyles.map { Triple(it.start, it.end, it.item) }.toSet()
        )
        // The block's text-align data becomes the paragraph alignment.
        assertEquals(TextAlign.Center, input.style.textAlign)
    }

    @Test
    fun valueThatIsNotJsonShowsNothing() {
        rule.setContent { JoyRichTextField(RichTextField("r", "not json")) }
        // A value that does not parse leaves the tagged node empty and raises no error.
        rule.onNodeWithTag("r").onChildren().assertCountEquals(0)
    }
}
