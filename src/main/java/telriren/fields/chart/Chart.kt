package telriren.fields.chart

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// The chart's data is observable, so a chart drawn from it redraws when it is edited.

class Axis(label: String, min: Double, max: Double) {
    /**
     * Each property is its own state, so editing one label or bound redraws without replacing any
     * list.
     */
    var label by mutableStateOf(label)
    var min by mutableStateOf(min)
    var max by mutableStateOf(max)
}

class Line(val id: String, title: String, description: String = "", points: List<Point> = emptyList()) {
    var title by mutableStateOf(title)
    var description by mutableStateOf(description)
    /**
     * Add and remove replace the whole list.
     */
    var points by mutableStateOf(points)
}

class Point(val id: String, label: String, x: Double, y: Double) {
    var label by mutableStateOf(label)
    var x by mutableStateOf(x)
    var y by mutableStateOf(y)
}
