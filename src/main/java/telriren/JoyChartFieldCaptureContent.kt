/*
 * Renders the capture panel for a chart field: a header with the field title and a close icon, a
 * chart preview, an axis coordinate editor, then a scrolling list of line editors with an add
 * button. The top-level function builds a content object from its arguments and renders it at
 * once. Line removals and additions made here go to the shared editor's lines collection. The
 * caller only sees the result when it passes a new lines list. Closing writes the caller-owned
 * capturing state and emits a Blur signal, and readonly hides the add button.
 */
package telriren

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import telriren.chart.LineEditor
import telriren.editors.ChartFieldEditor
import telriren.fields.ChartField

/** Shows the capture panel of [JoyChartFieldCaptureContent]. */
@Composable
internal fun JoyChartFieldCapture(
    lines: List<LineEditor>,
    editor: ChartFieldEditor,
    field: ChartField,
    onSignal: (Signal<Any>) -> Unit,
    capturing: MutableState<Boolean>,
    readonly: Boolean
) = JoyChartFieldCaptureContent(lines, editor, field, onSignal, capturing, readonly).Content()

internal class JoyChartFieldCaptureContent(
    private val lines: List<LineEditor>,
    private val editor: ChartFieldEditor,
    private val field: ChartField,
    private val onSignal: (Signal<Any>) -> Unit,
    private val capturing: MutableState<Boolean>,
    private val readonly: Boolean
) {
    @Composable
    fun Content() {
        Column(Modifier.fillMaxWidth().padding(8.dp)) {
            Row(
                Modifier.fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                JoyTitle(
                    field.title,
                    Modifier.testTag(field.id + "-capture-title")
                )
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = field.id + "-capture-close",
                    modifier = Modifier.clickable {
                        // Clears the caller's capturing flag before emitting Blur with a Unit
                        // payload.
                        capturing.value = false
                        onSignal(Signal.Blur(Unit))
                    }.padding(8.dp)
                )
            }
            Spacer(Modifier.height(8.dp))
            // Read once so only the final entry skips its trailing spacer; for an empty list it is
            // null and no rows render.
            val last = lines.lastOrNull()
            // The chart as edited so far, above the coordinate editor.
            ChartPreview(
                editor, xMarkings = 5, yMarkings = 4,
                modifier = Modifier.fillMaxWidth().height(200.dp).padding(8.dp)
                    .testTag(field.id + "-chart")
            )
            CoordinatesEditor(editor.axes)
            // Only the line list and the add button scroll; the header, preview and coordinate
            // editor stay fixed above.
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                lines.forEach { line ->
                    Column(Modifier.fillMaxWidth()) {
                        // Deletion goes through editor.lines by the line's id, not through the
                        // lines parameter, which this class never changes.
                        LineEditor(field, line, { editor.lines.remove(line.line.id) }, readonly)
                        // Uses equality with the last entry, so spacing appears only between
                        // entries.
                        if (line != last) {
                            Spacer(Modifier.height(12.dp))
                        }
                    }
                }
                if (!readonly) {
                    Spacer(Modifier.height(8.dp))
                    val shape = RoundedCornerShape(8.dp)
                    OutlinedButton(
                        shape = shape,
                        onClick = { editor.lines.add("Line ${lines.size + 1}") },
                        modifier = Modifier.fillMaxWidth()
                            .testTag(field.id + "-line-add")
                            .height(40.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = "add-line"
                        )
                    }
                }
            }
        }
    }

}
