package telriren

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import telriren.editors.DropdownFieldEditor
import telriren.fields.DropdownField
import telriren.utils.Option
import telriren.utils.Option2

class JoyDropFieldTest {
    @get:Rule
    val rule = createComposeRule()

    private val red = Option("r", "Red")
    private val green = Option("g", "Green")
    private val grey = Option("x", "Grey", deleted = true)
    private val signals = mutableListOf<Signal<Option2?>>()

    private fun show(multiple: Boolean, mode: Mode = Mode.editable, disabled: Boolean = false, value: List<String> = emptyList()): DropdownField {
        val field = DropdownField("d", "Colour", disabled, listOf(red, green, grey), value)
        rule.setContent {
            MaterialTheme {
                Column {
                    // A second focusable field gives the tests a place to move focus to, which
                    // makes the dropdown send Blur.
                    RawTextField("", true, Modifier.testTag("other"), {}) {}
                    JoyDropField(DropdownFieldEditor(field), mode, multiple) { signals += it }
                }
            }
        }
        return field
    }

    /**
     * The clickable body is tagged with the field id plus "-body".
     */
    private fun open() = rule.onNodeWithTag("d-body").performClick()

    /**
     * Matching only inside the popup avoids clicking the selection shown in the closed field.
     */
    private fun pick(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isPopup())).performClick()

    @Test
    fun singlePickReplacesTheSelectionAndShowsIt() {
        val field = show(multiple = false)
        open()
        pick("Red")
        open()
        pick("Green")
        // In single mode a pick replaces the selection, so only "g" remains.
        assertEquals(listOf("g"), field.value)
        // A single pick closes the menu, yet the field still shows it.
        rule.onNode(hasText("Green") and hasAnyAncestor(isPopup())).assertDoesNotExist()
        rule.onNodeWithText("Green").assertExists()
        assertEquals(listOf(Signal.Change(red), Signal.Change(green)), signals.filterIsInstance<Signal.Change<*>>())
    }

    @Test
    fun multipleTicksAddAndUntickRemovesWithTheMenuOpenAndBlurKeepsThem() {
        val field = show(multiple = true, value = listOf("r"))
        open()
        pick("Green")
        assertEquals(listOf("r", "g"), field.value)
        pick("Red")
        assertEquals(listOf("g"), field.value)
        // Ticking sends the ticked option; unticking sends null rather than what stays selected.
        assertEquals(listOf(Signal.Change(green), Signal.Change(null)), signals.filterIsInstance<Signal.Change<*>>())
        // The first click outside closes the menu, the second moves the focus.
        rule.onNodeWithTag("other").performClick()
        rule.onNodeWithTag("other").performClick()
        // Blur carries the first option still selected, here green.
        assertEquals(Signal.Blur(green), signals.last())
        assertEquals(listOf("g"), field.value)
    }

    @Test
    fun deletedOptionsAreHiddenAndReadonlyNeverOpens() {
        show(multiple = false)
        open()
        rule.onNode(hasText("Red") and hasAnyAncestor(isPopup())).assertExists()
        // Grey is deleted, so no menu entry or field text shows it.
        rule.onNodeWithText("Grey").assertDoesNotExist()

        // Read-only mode and a disabled field must both keep the menu shut.
        for ((mode, disabled) in listOf(Mode.readonly to false, Mode.editable to true)) {
            rule.setContent { JoyDropField(DropdownFieldEditor(DropdownField("d", "C", disabled, listOf(red))), mode, false) {} }
            open()
            rule.onNodeWithText("Red").assertDoesNotExist()
        }
    }

    @Test
    fun leavingTheFieldSendsBlurWithThePickKept() {
        val field = show(multiple = false)
        open()
        pick("Green")
        rule.onNodeWithTag("other").performClick()
        // The first signal is Focus, sent when the menu is opened.
        assertEquals(Signal.Focus, signals.first())
        assertEquals(Signal.Blur(green), signals.last())
        assertEquals(listOf("g"), field.value)
    }
}
