package telriren.fields

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import telriren.fields.chart.Axis
import telriren.fields.chart.Line
import telriren.utils.Option2

/** A chart with two axes and its lines. The lines are observable, so a drawn chart follows them. */
class ChartField(
    val id: String,
    val title: String,
    val disabled: Boolean = false,
    val x: Axis,
    val y: Axis,
    lines: List<Line> = emptyList()
) {
    /**
     * Assigning a new list notifies Compose. Editors replace the list on add and remove rather
     * than changing it in place, so the chart redraws. The dropdown value, by contrast, is a plain
     * property.
     */
    var lines by mutableStateOf(lines)
}

/** A pick from [options]; [value] holds the ids of the selected options. */
class DropdownField(
    val id: String,
    val title: String,
    val disabled: Boolean = false,
    val options: List<Option2>,
    var value: List<String> = emptyList()
)

/** A draft.js rich-text value, shown read-only. */
class RichTextField(val id: String, val value: String?)

/** A signature; [value] is a PNG data URL, or empty when no signature is stored. */
class SignatureField(
    val id: String,
    val title: String,
    var value: String = "",
    val disabled: Boolean = false
)
