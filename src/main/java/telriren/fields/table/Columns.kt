package telriren.fields.table

import telriren.utils.Option2

/** A column of a table field. */
sealed class TableColumn(val id: String, val title: String)

class TextColumn(id: String, title: String) : TableColumn(id, title)

/**
 * These options are what the filter row offers for this column.
 */
class DropdownColumn(id: String, title: String, val options: List<Option2>) : TableColumn(id, title)
