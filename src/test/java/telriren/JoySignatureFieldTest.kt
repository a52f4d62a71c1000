package telriren

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import java.util.Base64
import org.jetbrains.skia.Image
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import telriren.fields.SignatureField

class JoySignatureFieldTest {
    @get:Rule
    val rule = createComposeRule()

    private val signals = mutableListOf<Signal<Any>>()

    private fun show(field: SignatureField, mode: Mode = Mode.editable): SignatureField {
        rule.setContent { MaterialTheme { JoySignatureField(field, mode) { signals += it } } }
        // Clicking the field opens the signature pad.
        rule.onNodeWithTag(field.id).performClick()
        return field
    }

    /**
     * A horizontal stroke along y 50, from x 20 to 120 in steps of 10.
     */
    private fun stroke() = rule.onNodeWithTag("s-pad").performMouseInput {
        moveTo(Offset(20f, 50f))
        press()
        for (x in 30..120 step 10) moveTo(Offset(x.toFloat(), 50f))
        release()
    }

    @Test
    fun savedStrokesBecomeAPngOfThePadInInk() {
        val field = show(SignatureField("s", "Sign"))
        stroke()
        // The size is read before Save, because the pad closes once saved.
        val pad = rule.onNodeWithTag("s-pad").fetchSemanticsNode().size
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Save").assertDoesNotExist()

        assertTrue(field.value.startsWith("data:image/png;base64,"))
        val bytes = Base64.getDecoder().decode(field.value.substringAfter(","))
        val image = Image.makeFromEncoded(bytes).toComposeImageBitmap().toPixelMap()
        // The PNG has the pad's own pixel size.
        assertEquals(pad.width to pad.height, image.width to image.height)
        // Samples x 30, 50, 70, 90 and 110 lie on the stroke, well inside its ends at 20 and 120.
        for (x in 30..110 step 20) assertEquals(Color.Black, image[x, 50])
        // Forty pixels above the stroke, the background stays transparent.
        assertEquals(Color.Transparent, image[60, 10])
        // Saving sends Change with the new value and no Blur.
        assertEquals(listOf(Signal.Focus, Signal.Change(field.value)), signals)
    }

    @Test
    fun clearThenSaveStoresAnEmptySignature() {
        val field = show(SignatureField("s", "Sign", value = "data:old"))
        stroke()
        rule.onNodeWithText("Clear").performClick()
        rule.onNodeWithText("Save").performClick()
        // Clear then Save replaces the old value with an empty string.
        assertEquals("", field.value)
        assertEquals(Signal.Change(""), signals.last())
    }

    @Test
    fun cancelKeepsTheValue() {
        val field = show(SignatureField("s", "Sign", value = "data:old"))
        stroke()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Save").assertDoesNotExist()
        assertEquals("data:old", field.value)
        // Cancel keeps the value and sends only Focus and Blur(Unit), with no Change.
        assertEquals(listOf(Signal.Focus, Signal.Blur(Unit)), signals)
    }

    @Test
    fun readonlyNeverOpens() {
        show(SignatureField("s", "Sign"), Mode.readonly)
        rule.onNodeWithText("Save").assertDoesNotExist()
        // In read-only mode the click sends not even Focus.
        assertTrue(signals.isEmpty())
    }
}
