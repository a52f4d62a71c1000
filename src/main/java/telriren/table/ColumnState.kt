package telriren.table

import telriren.fields.table.TableColumn

/** Which column of a table the filter row works on. */
sealed interface ColumnState {
    /**
     * The filter row shows no controls in this state.
     */
    data object NoColumnSelected : ColumnState
    data class SelectedColumn(val column: TableColumn) : ColumnState
}

enum class SortingOption { Ascending, Descending }
