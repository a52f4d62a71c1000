/*
 * Renders a chart form field as a bordered placeholder that opens a near full-screen capture
 * dialog, and supplies the editors and canvas drawing used inside it. JoyChartField keeps whether
 * the dialog is open, signals Focus when it opens and Blur when it is dismissed, and hands the
 * watched lines to JoyChartFieldCapture. Axis settings are edited through CoordinatesEditor and
 * AxisEditorForm, and lines and their points through LineEditor and PointEditor. Those editors
 * wrap each item in Deletable and pass every text change to their editor at once. ChartPreview
 * lays out the y ticks first to find how far right the origin sits, then the x ticks from that
 * origin, then maps each point into the remaining rectangle and draws smooth curves through them.
 */
package telriren

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.StackedLineChart
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import cinematic.watchAsState

import telriren.chart.LineEditor
import telriren.chart.PointEditor
import telriren.editors.AxesEditor
import telriren.editors.AxisEditor
import telriren.editors.ChartFieldEditor
import telriren.fields.ChartField
import telriren.fields.chart.Line
import telriren.fields.chart.Point
import telriren.utils.chartColors

import kotlin.math.round

@Composable
fun JoyChartField(editor: ChartFieldEditor, mode: Mode, onSignal: (Signal<Any>) -> Unit) {
    // The field is read once per editor instance; passing a different editor gives a different
    // field.
    val field = remember(editor) { editor.field }
    // True while the capture dialog is shown; it starts closed on first composition.
    val capturing = remember { mutableStateOf(false) }
    // Observed so the dialog content recomposes when lines are added or removed.
    val lines = editor.lines.current.watchAsState()
    // Either a disabled field or read-only mode makes the dialog content non-editable, but the
    // dialog can still be opened to view it.
    val readonly = field.disabled || mode == Mode.readonly
    // A click anywhere on the column opens the dialog and reports focus; the tag lets tests find
    // the field by its id.
    Column(Modifier.testTag(editor.field.id).clickable {
        capturing.value = true
        onSignal(Signal.Focus)
    }.fillMaxWidth()) {
        JoyTitle(field.title, Modifier.testTag("${field.id}-preview-title"))
        // Preview
        Spacer(Modifier.height(8.dp))
        // The preview is a fixed 50 dp box holding only a chart icon; the chart itself appears
        // only inside the dialog.
        Box(
            Modifier.fillMaxWidth()
                .border(2.dp, LocalContentColor.current.copy(alpha = 0.4f), RoundedCornerShape(4.dp))
                .height(50.dp)
        ) {
            Icon(Icons.Filled.StackedLineChart, "View Chart", Modifier.align(Alignment.Center))
        }
        // Capture dialog
        if (capturing.value) {
            // Platform default width is turned off so the surface can fill 96% of the window
            // rather than the standard dialog width.
            Dialog(
                {
                    // Runs on dismissal: it closes the dialog and reports blur, pairing with the
                    // focus signal sent on opening.
                    capturing.value = false
                    onSignal(Signal.Blur(Unit))
                }, DialogProperties(
                    usePlatformDefaultWidth = false
                )
            ) {
                Surface(
                    Modifier.testTag("${field.id}-capture")
                        .padding(vertical = 16.dp, horizontal = 8.dp)
                        .fillMaxSize(0.96f)
                ) {
                    JoyChartFieldCapture(lines, editor, field, onSignal, capturing, readonly)
                }
            }
        }
    }
}

@Composable
internal fun CoordinatesEditor(editor: AxesEditor) {
    // Local toggle for the axis forms; it is not stored anywhere else, so it starts hidden again
    // whenever this composable re-enters composition.
    val editingCoordinates = remember { mutableStateOf(false) }
    // Button to trigger coordinate editor
    OutlinedButton(
        { editingCoordinates.value = !editingCoordinates.value },
        Modifier.fillMaxWidth().height(40.dp),
        shape = RoundedCornerShape(8.dp)
    ) {
        if (!editingCoordinates.value) Text("Edit Coordinates") else Text("Hide Coordinates")
    }
    // The forms slide in and out with the toggle instead of appearing abruptly.
    AnimatedVisibility(editingCoordinates.value) {
        Column(
            Modifier.padding(4.dp)
                .border(2.dp, LocalContentColor.current.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                .padding(8.dp)
        ) {
            // Both axes use the same form; only the axis editor and the heading differ.
            AxisEditorForm(editor.y, "Vertical(Y)")
            Spacer(Modifier.height(8.dp))
            AxisEditorForm(editor.x, "Horizontal(X)")
        }
    }
}

@Composable
private fun AxisEditorForm(editor: AxisEditor, label: String) {
    // The axis label is watched so the text field shows changes made through the editor.
    val name = editor.label.watchAsState()
    Text(label)
    Spacer(Modifier.height(8.dp))
    // Bound directly to editor::label, so each keystroke is written to the axis.
    RawTextField(
        name,
        true,
        Modifier.fillMaxWidth(),
        editor::label,
        maxLines = 1,
        readonly = false,
        onFocusChanged = {}
    )
    // Min & Max fields
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom
    ) {
        // Min and max each read their own watched value and write back through the editor's setter
        // after NumberEditor has parsed the text.
        val min = editor.min.watchAsState()
        NumberEditor(
            "Min",
            min,
            editor::min,
            readonly = false,
            Modifier.weight(1f).padding(end = 4.dp)
        )
        val max = editor.max.watchAsState()
        NumberEditor(
            "Max",
            max,
            editor::max,
            readonly = false,
            Modifier.weight(1f).padding(start = 4.dp)
        )
    }
}

// === Line ===

@Composable
internal fun LineEditor(
    field: ChartField,
    editor: telriren.chart.LineEditor,
    onDelete: () -> Unit,
    readonly: Boolean,
    modifier: Modifier = Modifier
) = Deletable(readonly, onDelete, modifier) {
    // The line is read once per editor; the states below are keyed on it.
    val line = remember(editor) { editor.line }
    // Local states mirror the title and description so typed text shows at once, while
    // editor.title and editor.description record it.
    val name = remember(line) { mutableStateOf(line.title) }
    val description = remember(line) { mutableStateOf(line.description) }
    // A snapshot list copied from the line's points. It is rebuilt when line.points is a different
    // list and is otherwise changed only by the add and delete handlers below.
    val points = remember(line.points) { mutableStateListOf(*line.points.toTypedArray()) }
    Text("Title")
    RawTextField(
        name.value, true, Modifier.fillMaxWidth().padding(bottom = 8.dp),
        onFocusChanged = {},
        onValueChanged = {
            name.value = it
            editor.title(it)
        },
        maxLines = 1,
        readonly = readonly,
    )
    Text("Description")
    RawTextField(
        description.value, true,
        Modifier.fillMaxWidth().padding(bottom = 8.dp),
        onFocusChanged = {},
        onValueChanged = {
            description.value = it
            editor.description(it)
        },
        maxLines = 1,
        readonly = readonly,
    )
    // The heading appears only when there is at least one point.
    if (points.isNotEmpty()) {
        Text("Points")
        Spacer(Modifier.height(8.dp))
    }
    // Editors for points already added
    for (point in points) {
        // Deleting removes the point from the local list and tells the editor by id, so both stay
        // in step.
        PointEditor(field, editor.point(point), {
            points.remove(point)
            editor.remove(point.id)
        }, readonly)
        Spacer(Modifier.height(8.dp))
    }
    // In read-only mode no add button is shown, and Deletable also hides every delete icon.
    if (!readonly) {
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            {
                // editor.add() creates the point, and its point is appended locally so a
                // PointEditor appears for it in the loop above.
                val point = editor.add()
                points += point.point
            },
            Modifier.fillMaxWidth().height(40.dp),
            shape = RoundedCornerShape(8.dp)
        ) { addPointButtonContent() }
    }
}

@Composable
private fun PointEditor(
    field: ChartField,
    editor: PointEditor,
    onDelete: () -> Unit,
    readonly: Boolean = false,
    modifier: Modifier = Modifier
) = Deletable(readonly, onDelete, modifier) {
    // The point is read once per editor instance.
    val point = remember(editor) { editor.point }
    val label = mutableStateOf(point.label)
    Text("Label")
    Spacer(Modifier.height(8.dp))
    RawTextField(
        label.value, true,
        Modifier.fillMaxWidth(),
        onFocusChanged = {},
        onValueChanged = { label.value = it; editor.label(it) },
        maxLines = 1,
        readonly = readonly,
    )
    // X & Y fields
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom
    ) {
        // The inputs are headed by the field's axis labels, so renaming an axis renames these
        // headings.
        NumberEditor(
            field.x.label,
            point.x,
            editor::x,
            readonly,
            Modifier.weight(1f).padding(end = 4.dp)
        )
        NumberEditor(
            field.y.label,
            point.y,
            editor::y,
            readonly,
            Modifier.weight(1f).padding(start = 4.dp)
        )
    }
}

@Composable
private fun NumberEditor(
    label: String,
    number: Double,
    onChange: (Double) -> Unit,
    readonly: Boolean = false,
    modifier: Modifier = Modifier
) = Column(modifier) {
    // The text comes from the number's default formatting, so 2 shows as "2.0".
    val value = mutableStateOf(number.toString())
    Text(label)
    Spacer(Modifier.height(8.dp))
    // Input that does not parse as a double becomes 0.0. Clearing the field or typing "-" writes
    // 0.0 to the editor and shows "0.0".
    RawTextField(
        value.value, true, Modifier.fillMaxWidth(),
        onFocusChanged = {},
        onValueChanged = {
            val number = it.toDoubleOrNull() ?: 0.0
            value.value = number.toString()
            onChange(number)
        },
        maxLines = 1,
        readonly = readonly
    )
}

// === Utility ===

@Composable
private fun Deletable(
    readonly: Boolean,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) = Box(modifier.fillMaxWidth()) {
    // The content gets a padded, rounded border; the outer Box lets the delete icon overlap its
    // top-right corner.
    Column(
        Modifier.padding(4.dp)
            .border(2.dp, LocalContentColor.current.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
            .padding(8.dp),
        content = content
    )
    // The delete icon is drawn over the content with a translucent circular background so it stays
    // visible.
    if (!readonly) {
        // Delete point button
        Icon(
            Icons.Filled.Delete, "Delete point",
            Modifier.align(Alignment.TopEnd)
                .clip(CircleShape).background(MaterialTheme.colorScheme.background.copy(alpha = 0.8f))
                .clickable { onDelete() }.padding(2.dp),
            tint = LocalContentColor.current
        )
    }
}

/** The add-point button's content: an add icon with a word. */
@Composable
private fun addPointButtonContent() {
    Icon(Icons.Filled.Add, null)
    Text("Add Point")
}

/**
 * Rounds to two decimals and drops a trailing ".0". For example, 3.14159 gives round(314.159)/100
 * = 3.14, shown as "3.14", and 5.0 is shown as "5".
 */
private fun stringify(value: Double): String {
    val res = (round(value * 100) / 100).toString()
    if (res.endsWith(".0")) return res.substringBefore(".0")
    return res
}

@Composable
internal fun ChartPreview(
    editor: ChartFieldEditor,
    axisWidth: Float = 3f,
    axisColor: Color = LocalContentColor.current,
    gridY: Dp = 40.dp,
    gridX: Dp = 80.dp,
    xMarkings: Int,
    yMarkings: Int,
    markLength: Int = 10,
    modifier: Modifier = Modifier
) {
    val field = remember(editor) { editor.field }
    val lines = editor.lines.current.watchAsState()
    val measure = rememberTextMeasurer()
    val style = remember { TextStyle.Default.copy(color = axisColor) }
    val density = LocalDensity.current
    // The grid spacings are converted to pixels and are only checked for zero below.
    val ySpacing = remember(gridY) { with(density) { gridY.toPx() } }
    val xSpacing = remember(gridX) { with(density) { gridX.toPx() } }
    Canvas(modifier) {
        // Sizes of the axis titles. The y title is drawn rotated, so its height is the width it
        // takes up on the left.
        val yAxisDim = measure.measure(field.y.label).size
        val xAxisDim = measure.measure(field.x.label).size
        // A zero grid spacing forces two ticks on that axis instead of the requested count.
        val maxYAxisMarkings = if (ySpacing == 0f) 2 else yMarkings
        val maxXAxisMarkings = if (xSpacing == 0f) 2 else xMarkings
        // Y-Axis
        var originX = yAxisDim.height.toFloat()
        // Ticks start one step above min and end at max, never at min. With min 0, max 100 and 4
        // marks the labels are 25, 50, 75 and 100, the last at the top edge.
        for (mark in 0 until maxYAxisMarkings) {
            val t = (mark + 1.0) / maxYAxisMarkings
            val value = lerp(field.y.min, field.y.max, t)
            val text = stringify(value)
            val s = measure.measure(text).size
            val textOffsetX = yAxisDim.height.toFloat()
            val lineOffsetX = yAxisDim.height.toFloat() + s.width
            // Tick height runs from the top at t=1 down toward the x title band. With height 400,
            // an x title of 20 and 4 marks, the value 50 sits at y = 0.5 * 380 = 190.
            val textOffsetY = (1 - ((mark + 1f) / maxYAxisMarkings)) * (size.height - xAxisDim.height)
            val chartMarginX = lineOffsetX + markLength
            // originX ends at the right end of the widest tick: y title height plus label width
            // plus markLength.
            if (chartMarginX > originX) originX = chartMarginX
            val markPos = Offset(textOffsetX, textOffsetY)
            // Y-Label
            drawText(measure, text, Offset(textOffsetX, markPos.y - s.height / 2), style)
            // Tick
            drawLine(
                axisColor,
                Offset(lineOffsetX, markPos.y),
                Offset(lineOffsetX + markLength, markPos.y),
                axisWidth / 2
            )
        }
        // X-Axis
        var originY = size.height - xAxisDim.height
        // Must run after the y loop, because tick x positions are interpolated from the final
        // originX to the right edge, where the last tick lands.
        for (mark in 0 until maxXAxisMarkings) {
            val t = (mark + 1.0) / maxXAxisMarkings
            val value = lerp(field.x.min, field.x.max, t)
            val text = stringify(value)
            val s = measure.measure(text).size
            val lineOffsetX = lerp(originX, size.width, t).toFloat()
            // Each tick sits above its label and the x title. originY takes the highest of these
            // positions, so the x axis clears the tallest label.
            val lineOffsetY = size.height - xAxisDim.height - markLength - s.height
            val textOffsetX = lineOffsetX - s.width / 2
            if (lineOffsetY < originY) originY = lineOffsetY
            val markPos = Offset(lineOffsetX, lineOffsetY)
            // X-Label
            drawText(
                measure,
                text,
                Offset(textOffsetX - s.width / 2 - 1, lineOffsetY + markLength),
                style
            )
            // Tick
            drawLine(
                axisColor,
                markPos,
                Offset(lineOffsetX, lineOffsetY + markLength),
                axisWidth / 2,
            )
        }
        // Origin
        val origin = Offset(originX, originY)
        // Chart Dimensions
        val chartSize = Size(size.width - yAxisDim.width, size.height - xAxisDim.height)
        // Points and curves are mapped into the rectangle from the origin to the last ticks: x
        // from originX to the canvas's right edge, y from originY up to the top edge.
        val bounds = Rect(origin.x, 0f, size.width, origin.y)
        // Y-Label
        val yPos = Offset(-(chartSize.height + yAxisDim.width) / 2, -(yAxisDim.height / 2f))
        // X-Label
        val xPos = Offset(origin.x + (chartSize.width - xAxisDim.width) / 2, size.height - xAxisDim.height)
        // Rotating by -90 degrees about the canvas origin makes the y title read bottom to top.
        // yPos is given in this rotated frame, where a negative x moves the text down the screen.
        rotate(-90f, pivot = Offset.Zero) {
            drawText(measure, field.y.label, yPos, style)
        }
        // The x title is centred along the chart width to the right of the origin, on the bottom
        // band.
        drawText(measure, field.x.label, xPos, style)
        // Axes
        drawLine(axisColor, Offset(origin.x, 0f), Offset(origin.x, origin.y), axisWidth)
        drawLine(axisColor, Offset(origin.x, origin.y), Offset(size.width, origin.y), axisWidth)
        // A dot of the axis thickness fills the joint where the two strokes meet.
        drawCircle(axisColor, axisWidth / 2, origin)
        // Objects
        for ((index, line) in lines.withIndex()) {
            // Cycle through chart colors
            draw(field, line.line, bounds, chartColors[index % chartColors.size], 2f, 4f)
        }
    }
}

// === Drawing ===

private fun DrawScope.draw(
    field: ChartField,
    line: Line, bounds: Rect,
    color: Color,
    strokeWidth: Float,
    pointRadius: Float
) {
    // Points are drawn as dots first, then the curve through them is stroked on top.
    for (point in line.points) draw(field, point, bounds, color, pointRadius)
    val path = line.toCurvedPath(field, bounds)
    drawPath(path, color, style = Stroke(strokeWidth))
    // The path is cleared once drawn; a new one is built for every frame.
    path.reset()
}

private fun DrawScope.draw(field: ChartField, point: Point, bounds: Rect, color: Color, radius: Float) {
    // Each dot is centred on the point's position after mapping into the chart rectangle.
    drawCircle(color, radius, point.translate(field, bounds))
}

private fun Line.toCurvedPath(field: ChartField, bounds: Rect): Path {
    val path = Path()
    // An empty line gives an empty path. A single point gives only a moveTo, so nothing is
    // stroked.
    val points = points.map { it.translate(field, bounds) }.ifEmpty { return path }
    path.moveTo(points.first().x, points.first().y)
    for (index in 0..<points.size - 1) {
        val curr = points[index]
        val next = points[index + 1]
        // Each pair of points is joined by two quadratic segments that meet at the midpoint
        // between them.
        val mid = (curr + next) / 2f
        val cp1 = (curr + mid) / 2f
        val cp2 = (mid + next) / 2f
        // Two quadratic segments per pair of points, joined at their midpoint
        path.quadraticBezierTo(cp1.x, curr.y, mid.x, mid.y)
        path.quadraticBezierTo(cp2.x, next.y, next.x, next.y)
    }
    return path
}

/**
 * Takes Float bounds with a Double fraction and returns a Double, which is why callers convert the
 * result with toFloat.
 */
private fun lerp(min: Float, max: Float, t: Double) = min + (max - min) * t

private fun lerp(min: Double, max: Double, t: Double) = min + (max - min) * t

/**
 * Maps data values into the bounds, with y inverted so larger values sit higher. For x in 0..10,
 * left 100 and right 500, x=5 maps to 300. For y in 0..100, bottom 400 and top 0, y=25 maps to 400
 * - 400*0.25 = 300.
 */
private fun Point.translate(field: ChartField, bounds: Rect) =
    Offset(
        lerp(
            bounds.left,
            bounds.right,
            (x - field.x.min) / (field.x.max - field.x.min)
        ).toFloat(),
        (lerp(
            bounds.bottom,
            bounds.top,
            (y - field.y.min) / (field.y.max - field.y.min)
        ) - bounds.top).toFloat()
    )
