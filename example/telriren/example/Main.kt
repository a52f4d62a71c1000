package telriren.example

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import telriren.JoyChartField
import telriren.JoyDropField
import telriren.JoyRichTextField
import telriren.JoySignatureField
import telriren.Mode
import telriren.editors.ChartFieldEditor
import telriren.editors.DropdownFieldEditor
import telriren.fields.ChartField
import telriren.fields.DropdownField
import telriren.fields.RichTextField
import telriren.fields.SignatureField
import telriren.fields.chart.Axis
import telriren.fields.table.DropdownColumn
import telriren.table.ColumnState
import telriren.table.FilterRow
import telriren.utils.Option

/** Shows each control on real fields and prints every signal and callback. */
fun main() {
    // The last option is marked deleted, so both dropdowns keep it in their options but never
    // offer it.
    val colours = listOf(Option("r", "Red"), Option("g", "Green"), Option("b", "Blue"), Option("x", "Grey", deleted = true))
    val chart = ChartFieldEditor(ChartField("chart", "Growth", x = Axis("Days", 0.0, 10.0), y = Axis("Height", 0.0, 100.0)))
    val single = DropdownFieldEditor(DropdownField("colour", "Favourite colour", options = colours))
    // Both dropdowns share the options list but each has its own field, so picks in one leave the
    // other's value alone.
    val multiple = DropdownFieldEditor(DropdownField("colours", "Colours you wear", options = colours))
    // Style ranges count characters from the block start: offset 0 length 4 is "Fill", offset 14
    // length 5 is "field", and length 19 covers the whole text.
    val text = RichTextField(
        "notes",
        """{"blocks":[{"text":"Fill in every field","inlineStyleRanges":[{"offset":0,"length":4,"style":"BOLD"},""" +
            """{"offset":14,"length":5,"style":"color-rgb(200, 30, 30)"},{"offset":0,"length":19,"style":"fontsize-20"}],""" +
            """"data":{"text-align":"center"}}],"entityMap":{}}"""
    )
    val signature = SignatureField("signature", "Signature")
    // A dropdown column gives the filter row both an option filter and a sort choice.
    val column = ColumnState.SelectedColumn(DropdownColumn("size", "Size", listOf(Option("s", "Small"), Option("l", "Large"))))
    application {
        Window(::exitApplication, title = "telriren controls") {
            MaterialTheme {
                Surface {
                    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
                        JoyRichTextField(text)
                        // Each control prints its signals, so focus, blur and change order can be
                        // watched by hand.
                        JoyChartField(chart, Mode.editable) { println("chart: $it") }
                        JoyDropField(single, Mode.editable, multiple = false) { println("single: $it") }
                        JoyDropField(multiple, Mode.editable, multiple = true) { println("multiple: $it") }
                        JoySignatureField(signature, Mode.editable) { println("signature: $it") }
                        FilterRow(
                            column,
                            onFilterText = { println("filter text: $it") },
                            onFilterOption = { println("filter option: $it") },
                            onSort = { println("sort: $it") }
                        )
                    }
                }
            }
        }
    }
}
