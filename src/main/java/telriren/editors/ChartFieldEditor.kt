package telriren.editors

import cinematic.Live
import java.util.UUID
import telriren.chart.LineEditor
import telriren.fields.ChartField
import telriren.fields.chart.Axis
import telriren.fields.chart.Line

/** Changes a chart field's axes and lines. */
class ChartFieldEditor(val field: ChartField) {
    val axes = AxesEditor(field)
    val lines = LinesEditor(field)
}

class AxesEditor(field: ChartField) {
    val x = AxisEditor(field.x)
    val y = AxisEditor(field.y)
}

class AxisEditor(private val axis: Axis) {
    /**
     * The Live values are copied once here, so changes made to the axis outside this editor do not
     * reach them.
     */
    val label = Live(axis.label)
    val min = Live(axis.min)
    val max = Live(axis.max)

    fun label(value: String) {
        // Writes both the axis and the Live, so the field and any watchers stay in step.
        axis.label = value
        label.value = value
    }

    fun min(value: Double) {
        axis.min = value
        min.value = value
    }

    fun max(value: Double) {
        axis.max = value
        max.value = value
    }
}

class LinesEditor(private val field: ChartField) {
    /** One editor per line of the field, in the field's order. */
    val current = Live(field.lines.map(::LineEditor))

    fun add(title: String): LineEditor {
        val editor = LineEditor(Line(UUID.randomUUID().toString(), title))
        // The field and current must change together so current keeps one editor per line, in the
        // field's order.
        field.lines += editor.line
        current.value += editor
        return editor
    }

    fun remove(id: String) {
        field.lines = field.lines.filterNot { it.id == id }
        // An unknown id changes neither list.
        current.value = current.value.filterNot { it.line.id == id }
    }
}
