/*
 * Renders a labelled dropdown tied to a DropdownFieldEditor. JoyDropField reads the field, its
 * initial selection and its options from the editor, then hands them to RawDropField, which draws
 * an exposed dropdown menu. RawDropField keeps its own open flag and a state list of chosen
 * options, and reports picks through onChange in single mode or through onAdd and onRemove in
 * multiple mode. JoyDropField's callbacks pass each pick to the editor and send a Signal.Change to
 * onSignal, while a FocusManager built from onSignal listens to the menu's focus changes.
 */
package telriren

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.UiComposable
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import telriren.editors.DropdownFieldEditor
import telriren.utils.Option2
import kollections.joinToString

@Composable
@UiComposable
fun JoyDropField(
    editor: DropdownFieldEditor,
    mode: Mode,
    multiple: Boolean,
    onSignal: (Signal<Option2?>) -> Unit
) = Column(Modifier.fillMaxWidth()) {
    // Keyed on editor, so a new editor instance rebuilds the field, selection and options, while
    // the same instance keeps them across recompositions.
    val field = remember(editor) { editor.field }
    // The initial selection is read once per editor; a pick in single mode replaces it.
    val selected = remember(editor) { mutableStateOf(editor.selected()) }
    val focus = remember(onSignal, multiple) {
        // The focus handler is rebuilt only when onSignal or multiple changes. In single mode its
        // callback writes the pick back to the editor; in multiple mode the ticks already changed
        // the editor and selected still holds the initial value, so it only reads the editor.
        FocusManager(onSignal) { if (multiple) editor.selected() else editor.select(selected.value) }
    }
    // Only options whose deleted flag is exactly true are dropped; a null or false flag keeps the
    // option.
    val options = remember(editor) { editor.options.filterNot { it.deleted == true } }
    // Both test tags come from field.id; an id of 7 gives the tags 7-title and 7-body.
    JoyTitle(field, modifier = Modifier.testTag("${field.id}-title"))
    // The single selection is wrapped in a one-item list, or an empty list when nothing is
    // selected. In onChange the previous pick is unselected before the new one is selected, and
    // selected then holds whatever editor.select returns. onRemove sends Change(null) rather than
    // the removed option.
    RawDropField(
        options = options,
        value = selected.value?.let { listOf(it) } ?: emptyList(),
        readonly = field.disabled == true || mode == Mode.readonly,
        multiple = multiple,
        borders = true,
        modifier = Modifier
            .testTag("${field.id}-body")
            .onFocusChanged(focus.handler),
        onChange = {
            selected.value?.let(editor::unselect)
            selected.value = editor.select(it)
            onSignal(Signal.Change(it))
        },
        onAdd = {
            editor.select(it)
            onSignal(Signal.Change(it))
        },
        onRemove = {
            editor.unselect(it)
            onSignal(Signal.Change(null))
        }
    )
}

@Composable
@UiComposable
@OptIn(ExperimentalMaterial3Api::class)
fun RawDropField(
    options: List<Option2>,
    value: List<Option2>?,
    readonly: Boolean,
    multiple: Boolean,
    borders: Boolean,
    modifier: Modifier = Modifier,
    onChange: ((Option2) -> Unit)? = null,
    onAdd: ((Option2) -> Unit)? = null,
    onRemove: ((Option2) -> Unit)? = null,
    onClear: (() -> Unit)? = null
) {
    // This is the local open flag; readonly is applied where the flag is set and again in
    // boxExpanded.
    var expanded by remember { mutableStateOf(false) }
    // Rebuilt whenever value or options change, which discards local toggles. Each value is
    // swapped for the option with the same id, so contains and remove below match the exact
    // instances in options, and values with no matching id are dropped. For example, value ids [2,
    // 9] against option ids [1, 2, 3] give just option 2.
    val values = remember(value, options) {
        mutableStateListOf(
            *(value?.mapNotNull { vl -> options.find { vl.id == it.id } } ?: emptyList()).toTypedArray()
        )
    }
    val boxExpanded = !readonly && expanded
    // Remembered per readonly so the lambda sees the current flag; while readonly, any request to
    // open is stored as false.
    val onExpandedChange = remember(readonly) {
        { v: Boolean -> expanded = !readonly && v }
    }

    ExposedDropdownMenuBox(
        expanded = boxExpanded,
        onExpandedChange = onExpandedChange,
        modifier = modifier
    ) {
        // Shows the value strings of the chosen options joined by a comma and a space; typing has
        // no effect because onValueChange does nothing.
        OutlinedTextField(
            value = values.joinToString(", ") { it.value },
            onValueChange = {},
            // Clicking the field opens the menu unless it is readonly
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor()
                .clickable(onClick = remember(readonly) { { expanded = !readonly } }),
            readOnly = true,
            trailingIcon = {
                val tintColor =
                    if (expanded)
                        MaterialTheme.colorScheme.onSurface
                    else
                        Color.Gray
                val imageVector = remember(expanded) {
                    if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown
                }
                Row {
                    // The anchor opens the menu on any click in the field; a clear closes it again.
                    if (onClear != null) Icon(
                        Icons.Default.Clear, "clear",
                        Modifier.clickable { expanded = false; onClear() }
                    )
                    // The arrow points up with the theme's onSurface tint while the menu is open,
                    // and down in gray while it is closed.
                    Icon(
                        imageVector = imageVector,
                        contentDescription = "dropdown arrow",
                        tint = tintColor
                    )
                }
            },
            maxLines = 4,
            colors = textFieldColors(borders)
        )
        // Remembered without keys because it only writes the expanded state.
        val onDismissRequest = remember { { expanded = false } }
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismissRequest,
            modifier = Modifier.fillMaxWidth()
        ) {
            // key(option.id) ties each item's composition to its id, so items stay matched to
            // their options if the list is reordered.
            options.forEach { option ->
                key(option.id) {
                    // Read from the state list during composition, so a toggle recomposes the item
                    // and updates its checkbox.
                    val selected = values.contains(option)
                    DropdownMenuItem(
                        text = { Text(text = option.value) },
                        onClick = {
                            if (multiple) {
                                // In multiple mode a click toggles the option: the local list
                                // changes first, so the text and checkbox update at once, and then
                                // the matching callback is called if one was given.
                                if (values.contains(option)) {
                                    values.remove(option)
                                    onRemove?.invoke(option)
                                } else {
                                    values.add(option)
                                    onAdd?.invoke(option)
                                }
                            } else {
                                // In single mode only onChange is called and the menu closes, while
                                // values stays unchanged.
                                onChange?.invoke(option)
                                expanded = false
                            }
                        },
                        trailingIcon = {
                            if (multiple) {
                                // The checkbox only shows selected; ticking is handled by the
                                // item's onClick.
                                Checkbox(
                                    checked = selected, {}
                                )
                            }
                        }
                    )
                }
            }
        }
    }
}
