package telriren

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import telriren.fields.SignatureField

/**
 * Holds the capture screen's state and callbacks so it can be passed around and invoked as a
 * composable lambda; all state objects are owned by the caller.
 */
private class JoySignatureFieldCapture(
    private val field: SignatureField,
    private val valueState: MutableState<String>,
    private val paths: SnapshotStateList<Path>,
    private val textState: MutableState<String>,
    private val clearedState: MutableState<Boolean>,
    private val drawingState: MutableState<Boolean>,
    private val points: SnapshotStateList<Offset>,
    private val measurer: TextMeasurer,
    private val style: TextStyle,
    private val color: Long,
    private val sizeState: MutableState<Size>,
    private val onCanceled: () -> Unit,
    private val onCaptured: (String) -> Unit
) : @Composable () -> Unit {
    /**
     * Runs inside composition, so it is called like any composable and recomposes when the
     * passed-in states change.
     */
    @Composable
    override fun invoke() {
        Surface(
            modifier = Modifier
                .testTag(field.id + "-capture")
                .padding(vertical = 16.dp, horizontal = 8.dp)
                .fillMaxWidth()
                .heightIn(min = 200.dp)
        ) {
            // Forwards every state and callback unchanged; this class adds only the surrounding
            // surface and layout.
            CaptureContent(
                field = field,
                valueState = valueState,
                paths = paths,
                textState = textState,
                clearedState = clearedState,
                drawingState = drawingState,
                points = points,
                measurer = measurer,
                style = style,
                color = color,
                sizeState = sizeState,
                onCanceled = onCanceled,
                onCaptured = onCaptured
            )
        }
    }
}
