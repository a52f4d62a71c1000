/*
 * Shows filter and sort controls for the column held by a ColumnState.SelectedColumn, and animates
 * the row out for any other state. The filter input depends on the column type, while the sort
 * dropdown appears whenever the row is visible. Changes are only forwarded through the three
 * callbacks.
 */
package telriren.table

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import telriren.RawDropField
import telriren.RawTextField
import telriren.fields.table.DropdownColumn
import telriren.fields.table.TextColumn
import telriren.utils.Option
import telriren.utils.Option2

@Composable
fun FilterRow(
    state: ColumnState,
    onFilterText: (String) -> Unit,
    onFilterOption: (Option2?) -> Unit,
    onSort: (SortingOption?) -> Unit
) {

    // Any other ColumnState yields null, which hides the whole row.
    val column = when(state){
        is ColumnState.SelectedColumn -> state.column
        else -> null
    }

    AnimatedVisibility (column != null){
        Row(modifier = Modifier.padding(bottom = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top){
            // Other column types get no filter field, so the sort dropdown sits alone with its
            // 0.45 weight.
            when(column){
                is TextColumn ->  RawTextField("", true, Modifier.weight(0.55f), onFilterText) {}
                is DropdownColumn ->  RawDropField(column.options, emptyList(), false, false, true, Modifier.weight(0.55f), onChange = onFilterOption, onClear = {
                    onFilterOption(null)
                })
                else -> {}
            }

            // Selections are matched against the strings used to build the options; any other
            // value, or clearing, sends onSort(null).
            RawDropField(options = listOf("Ascending", "Descending").map { Option(it, it) }, emptyList(), false, false, true, Modifier
                .padding(start = 4.dp).weight(0.45f), onChange = {
                when(it.value){
                    "Ascending" -> onSort(SortingOption.Ascending)
                    "Descending" -> onSort(SortingOption.Descending)
                    else -> onSort(null)
                }
            }, onClear = {
                onSort(null)
            })
        }
    }
}
