package telriren

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import telriren.editors.ChartFieldEditor
import telriren.fields.ChartField
import telriren.fields.chart.Axis
import telriren.fields.chart.Line
import telriren.fields.chart.Point
import telriren.utils.chartColors

class JoyChartFieldTest {
    @get:Rule
    val rule = createComposeRule()

    private val signals = mutableListOf<Signal<Any>>()

    private fun show(field: ChartField, mode: Mode = Mode.editable): ChartField {
        // Every signal the control sends is collected in order for the final check.
        rule.setContent { MaterialTheme { JoyChartField(ChartFieldEditor(field), mode) { signals += it } } }
        // Clicking the field opens its editor, and the rest of the test works inside it.
        rule.onNodeWithTag(field.id).performClick()
        return field
    }

    private fun chart(vararg lines: Line) =
        ChartField("c", "Chart", x = Axis("X", 0.0, 10.0), y = Axis("Y", 0.0, 100.0), lines = lines.toList())

    private fun textFields() = rule.onAllNodes(hasSetTextAction())

    @Test
    fun editsReachTheFieldAndSignalsFocusThenBlur() {
        val field = show(chart())
        rule.onNodeWithText("Edit Coordinates").performClick()
        // Index 5 is the x maximum, so the assert reads field.x.max.
        textFields()[5].performTextReplacement("20") // y label, min, max, then x label, min, max
        assertEquals(20.0, field.x.max, 0.0)
        rule.onNodeWithText("Hide Coordinates").performClick()

        rule.onNodeWithTag("c-line-add").performClick()
        rule.onNodeWithTag("c-line-add").performClick()
        assertEquals(listOf("Line 1", "Line 2"), field.lines.map { it.title })
        // Lines and points share the "Delete point" description; index 1 is the second line's
        // button, leaving one line.
        rule.onAllNodesWithContentDescription("Delete point")[1].performClick()
        rule.onNodeWithText("Add Point").performClick()
        // Indices follow the remaining line's fields: title, description, then its new point's
        // label, x and y.
        textFields()[0].performTextReplacement("Height") // title, description, then label, x, y
        textFields()[3].performTextReplacement("3.5")
        textFields()[4].performTextReplacement("42")
        val line = field.lines.single()
        assertEquals("Height", line.title)
        assertEquals(3.5, line.points.single().x, 0.0)
        assertEquals(42.0, line.points.single().y, 0.0)

        // With one point, index 0 removes the point, leaving only the line's delete button for the
        // next click.
        rule.onAllNodesWithContentDescription("Delete point")[0].performClick()
        assertTrue(line.points.isEmpty())
        rule.onNodeWithContentDescription("Delete point").performClick()
        assertTrue(field.lines.isEmpty())
        rule.onNodeWithContentDescription("c-capture-close").performClick()
        rule.onNodeWithTag("c-capture").assertDoesNotExist()
        // Opening sends Focus and closing sends Blur(Unit); none of the edits above sends a
        // Change.
        assertEquals(listOf(Signal.Focus, Signal.Blur(Unit)), signals)
    }

    @Test
    fun readonlyOffersNoAddOrDeleteAndLocksTheLines() {
        show(chart(Line("l", "Line", points = listOf(Point("p", "P", 1.0, 2.0)))), Mode.readonly)
        rule.onNodeWithTag("c-line-add").assertDoesNotExist()
        rule.onNodeWithText("Add Point").assertDoesNotExist()
        rule.onAllNodesWithContentDescription("Delete point").assertCountEquals(0)
        rule.onNodeWithText("Line").assertExists()
        // Read-only shows the line as plain text, with no editable fields.
        textFields().assertCountEquals(0)
    }

    @Test
    fun previewDrawsAnAddedPointWhereTheAxesMeet() {
        show(chart())
        rule.onNodeWithTag("c-line-add").performClick()
        val empty = rule.onNodeWithTag("c-chart").captureToImage().toPixelMap()
        // A line without points leaves no pixel in the first line colour.
        assertTrue((0 until empty.width).none { x -> (0 until empty.height).any { y -> empty[x, y] == chartColors[0] } })

        // The new point sits at (0, 0), which is x.min and y.min, so it is drawn where the axes
        // cross.
        rule.onNodeWithText("Add Point").performClick() // at (0, 0): x.min and y.min
        val image = rule.onNodeWithTag("c-chart").captureToImage().toPixelMap()
        val all = (0 until image.width).flatMap { x -> (0 until image.height).map { y -> x to y } }
        val ink = all.filter { (x, y) -> image[x, y] == chartColors[0] }
        assertTrue(ink.isNotEmpty())
        // The axes are the longest dark row and column.
        val dark = all.filter { (x, y) -> image[x, y].let { it.alpha > 0.9f && it.red + it.green + it.blue < 0.9f } }
        val originY = dark.groupingBy { it.second }.eachCount().maxBy { it.value }.key
        val originX = dark.groupingBy { it.first }.eachCount().maxBy { it.value }.key
        // Six pixels either side of the crossing allow for the size of the point's marker.
        assertTrue(ink.all { (x, y) -> x in originX - 6..originX + 6 && y in originY - 6..originY + 6 })
    }
}
