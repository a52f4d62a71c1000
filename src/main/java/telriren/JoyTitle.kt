package telriren

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import telriren.fields.DropdownField

/** A field's title, shown as a heading. */
@Composable
fun JoyTitle(title: String, modifier: Modifier = Modifier) {
    // The heading semantics let accessibility services treat the title as a heading.
    Text(title, modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
}

/**
 * Uses only the dropdown's title.
 */
@Composable
fun JoyTitle(field: DropdownField, modifier: Modifier = Modifier) = JoyTitle(field.title, modifier)
