package telriren

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color

/**
 * A text field that starts from [value], and again whenever the caller passes a new one, shows
 * what the user types and reports each change.
 */
@Composable
fun RawTextField(
    value: String,
    borders: Boolean,
    modifier: Modifier = Modifier,
    onValueChanged: (String) -> Unit,
    maxLines: Int = Int.MAX_VALUE,
    readonly: Boolean = false,
    onFocusChanged: (FocusState) -> Unit
) {
    // Keyed on value: a new value from the caller resets the text, while the same value keeps what
    // the user typed even if the caller stores nothing.
    var text by remember(value) { mutableStateOf(value) }
    // With the default maxLines of Int.MAX_VALUE the field grows; only maxLines of 1 makes it
    // single-line.
    OutlinedTextField(
        value = text,
        onValueChange = {
            text = it
            onValueChanged(it)
        },
        modifier = modifier.onFocusChanged(onFocusChanged),
        readOnly = readonly,
        singleLine = maxLines == 1,
        maxLines = maxLines,
        colors = textFieldColors(borders)
    )
}

/** Outlined colours, with the outline hidden when [borders] is false. */
@Composable
internal fun textFieldColors(borders: Boolean) = if (borders)
    /**
     * Hiding borders changes only the outline colours; every other colour stays at the default.
     */
    OutlinedTextFieldDefaults.colors()
else
    OutlinedTextFieldDefaults.colors(
        focusedBorderColor = Color.Transparent,
        unfocusedBorderColor = Color.Transparent
    )
