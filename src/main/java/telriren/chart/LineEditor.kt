package telriren.chart

import java.util.UUID
import telriren.fields.chart.Line
import telriren.fields.chart.Point

/** Changes one line of a chart field and its points. */
class LineEditor(val line: Line) {
    fun title(value: String) {
        line.title = value
    }

    fun description(value: String) {
        line.description = value
    }

    fun point(point: Point) = PointEditor(point)

    /** Adds a new point at the end of the line. */
    fun add(): PointEditor {
        // A random id lets remove hit only this point; the point starts unlabelled at (0, 0).
        val point = Point(UUID.randomUUID().toString(), "", 0.0, 0.0)
        // The list is replaced, not changed in place, so the observable points property sees the
        // addition.
        line.points += point
        return PointEditor(point)
    }

    fun remove(pointId: String) {
        // Drops every point with that id; an unknown id leaves the list as it was.
        line.points = line.points.filterNot { it.id == pointId }
    }
}

class PointEditor(val point: Point) {
    fun label(value: String) {
        point.label = value
    }

    fun x(value: Double) {
        point.x = value
    }

    fun y(value: Double) {
        point.y = value
    }
}
