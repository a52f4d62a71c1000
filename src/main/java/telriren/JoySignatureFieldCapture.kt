/*
 * Shows a stored signature image and lets the user replace it by drawing on a pad inside a dialog.
 * JoySignatureField owns the displayed value and an open flag, and it builds a
 * JoySignatureFieldCapture object holding all pad state as snapshot state that Dialog invokes.
 * CaptureContent collects drag points into paths, draws them, and on Save rasterizes them with
 * toPngDataUrl at the size the pad reported through onSizeChanged. Save writes the result into the
 * shared valueState, and signatureImage decodes that value back into the preview image.
 */
package telriren

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.Base64
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image as SkiaImage
import telriren.fields.SignatureField

/**
 * A signature field: its title and current signature. A tap opens the signature pad in a dialog,
 * unless the field is read-only, and signals focus. Saving stores the captured PNG data URL as the
 * field's value and signals the change; cancelling or dismissing signals blur.
 */
@Composable
fun JoySignatureField(field: SignatureField, mode: Mode, onSignal: (Signal<Any>) -> Unit) {
    // Keyed on field, so a different field object starts from its own value, and Save writes into
    // this same state to refresh the preview.
    val valueState = remember(field) { mutableStateOf(field.value) }
    val capturing = remember { mutableStateOf(false) }
    val readonly = field.disabled || mode == Mode.readonly
    // clickable is disabled rather than removed when read-only, so taps then neither open the pad
    // nor signal focus.
    Column(Modifier.testTag(field.id).clickable(!readonly) {
        capturing.value = true
        onSignal(Signal.Focus)
    }.fillMaxWidth()) {
        JoyTitle(field.title, Modifier.testTag("${field.id}-title"))
        Spacer(Modifier.height(8.dp))
        Box(
            Modifier.fillMaxWidth().height(100.dp)
                .border(2.dp, LocalContentColor.current.copy(alpha = 0.4f), RoundedCornerShape(4.dp))
        ) {
            // Decoding reruns only when the stored value changes, and an empty or undecodable
            // value shows "No signature".
            val image = remember(valueState.value) { signatureImage(valueState.value) }
            if (image != null) Image(image, "signature", Modifier.fillMaxSize())
            else Text("No signature", Modifier.align(Alignment.Center))
        }
    }
    if (capturing.value) {
        // Each opening starts from an empty pad.
        val measurer = rememberTextMeasurer()
        val style = TextStyle.Default.copy(color = Color.Gray)
        // Cancel and dismissal both close the pad and signal blur.
        val close = {
            capturing.value = false
            onSignal(Signal.Blur(Unit))
        }
        // Starts with no paths, the prompt "Sign here", both flags false, opaque black ink and a
        // zero size until the pad is measured; saving also writes field.value, closes the dialog
        // and signals Change with the new value.
        val capture = remember {
            JoySignatureFieldCapture(
                field, valueState, mutableStateListOf(), mutableStateOf("Sign here"),
                mutableStateOf(false), mutableStateOf(false), mutableStateListOf(), measurer, style,
                0xFF000000, mutableStateOf(Size.Zero),
                onCanceled = close,
                onCaptured = {
                    field.value = it
                    capturing.value = false
                    onSignal(Signal.Change(it))
                }
            )
        }
        // usePlatformDefaultWidth = false lets the surface's own fillMaxWidth and padding decide
        // the width, and an outside dismiss runs close just like Cancel.
        Dialog(close, DialogProperties(usePlatformDefaultWidth = false)) { capture() }
    }
}

/**
 * Bundles the pad state with the callbacks as a composable function object so the dialog content
 * is simply capture(). Invoking it wraps CaptureContent in a Surface at least 200dp tall.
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
    @Composable
    override fun invoke() {
        Surface(
            modifier = Modifier
                .testTag(field.id + "-capture")
                .padding(vertical = 16.dp, horizontal = 8.dp)
                .fillMaxWidth()
                .heightIn(min = 200.dp)
        ) {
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

/**
 * The signature pad: the user draws strokes with the pointer. Clear empties the pad, Cancel calls
 * [onCanceled], and Save stores a PNG data URL of the strokes at the pad's size in [valueState]
 * and hands it to [onCaptured]; saving after Clear with nothing drawn stores an empty signature,
 * and saving an untouched pad keeps the value as it was.
 */
@Composable
internal fun CaptureContent(
    field: SignatureField,
    valueState: MutableState<String>,
    paths: SnapshotStateList<Path>,
    textState: MutableState<String>,
    clearedState: MutableState<Boolean>,
    drawingState: MutableState<Boolean>,
    points: SnapshotStateList<Offset>,
    measurer: TextMeasurer,
    style: TextStyle,
    color: Long,
    sizeState: MutableState<Size>,
    onCanceled: () -> Unit,
    onCaptured: (String) -> Unit
) = Column(Modifier.padding(8.dp)) {
    // The Long is read as an ARGB color for both the on-screen strokes and the saved PNG.
    val ink = Color(color)
    // The screen density is captured here so the rasterized strokes use the same pixel width as on
    // screen.
    val density = LocalDensity.current
    // The stroke being drawn becomes a finished path when the pointer lifts.
    val finish = {
        paths += points.toPath()
        points.clear()
        drawingState.value = false
    }
    JoyTitle(field.title, Modifier.testTag(field.id + "-capture-title"))
    Spacer(Modifier.height(8.dp))
    // onSizeChanged records the pad's pixel size for rasterizing, and pointerInput(Unit) keeps one
    // gesture detector across recompositions because its handlers write only to the stable state
    // objects.
    Canvas(
        Modifier.fillMaxWidth().height(200.dp)
            .border(1.dp, LocalContentColor.current.copy(alpha = 0.4f))
            .testTag(field.id + "-pad")
            .onSizeChanged { sizeState.value = it.toSize() }
            .pointerInput(Unit) {
                // Drag start records the first point, each move appends the pointer position, and
                // an ended or cancelled drag turns the points into a finished path.
                detectDragGestures(
                    onDragStart = {
                        drawingState.value = true
                        points += it
                    },
                    onDrag = { change, _ -> points += change.position },
                    onDragEnd = finish,
                    onDragCancel = finish
                )
            }
    ) {
        // The prompt shows only while nothing is drawn or in progress; Clear leaves textState set,
        // so the prompt returns after clearing.
        if (paths.isEmpty() && points.isEmpty() && textState.value.isNotEmpty()) {
            drawText(measurer, textState.value, Offset(8.dp.toPx(), 8.dp.toPx()), style)
        }
        // The in-progress stroke is drawn as a temporary path after the finished ones, and an
        // empty point list adds an empty path that draws nothing.
        drawStrokes(paths + points.toPath(), ink)
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        // The cleared flag lets Save tell an intentionally emptied pad apart from one that was
        // never touched.
        TextButton({
            paths.clear()
            points.clear()
            clearedState.value = true
        }) { Text("Clear") }
        TextButton(onCanceled) { Text("Cancel") }
        Button({
            // Finished paths take priority over the cleared flag, so clearing and then drawing
            // saves the new drawing; points of a stroke still being dragged are not included.
            val value = when {
                paths.isNotEmpty() -> toPngDataUrl(paths, ink, sizeState.value, density)
                clearedState.value -> ""
                else -> valueState.value
            }
            // Updating the shared state before calling back refreshes the field's preview image
            // even before the dialog closes.
            valueState.value = value
            onCaptured(value)
        }) { Text("Save") }
    }
}

/**
 * The first point starts the path and each later point adds a straight segment, so an empty list
 * gives an empty path.
 */
private fun List<Offset>.toPath() = Path().apply {
    forEachIndexed { i, p -> if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) }
}

private fun DrawScope.drawStrokes(paths: List<Path>, ink: Color) = paths.forEach {
    // The 4dp width is converted with the current scope's density, and round caps and joins smooth
    // the polyline corners.
    drawPath(it, ink, style = Stroke(4.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
}

private fun toPngDataUrl(paths: List<Path>, ink: Color, size: Size, density: Density): String {
    // The bitmap takes the pad's measured pixel size, so a pad of 600 by 200 pixels saves a 600 by
    // 200 PNG.
    val bitmap = ImageBitmap(size.width.toInt(), size.height.toInt())
    // An off-screen CanvasDrawScope draws onto the bitmap's canvas with the captured density,
    // reusing drawStrokes so the image matches the screen.
    CanvasDrawScope().draw(density, LayoutDirection.Ltr, Canvas(bitmap), size) { drawStrokes(paths, ink) }
    val png = SkiaImage.makeFromBitmap(bitmap.asSkiaBitmap()).encodeToData(EncodedImageFormat.PNG)!!.bytes
    return "data:image/png;base64," + Base64.getEncoder().encodeToString(png)
}

/** The image of a stored signature, or null when there is none. */
private fun signatureImage(value: String): ImageBitmap? = if (value.isEmpty()) null else runCatching {
    // substringAfter(",") drops the data URL header before Base64 decoding, and a value without a
    // comma is decoded whole; any decode or image error becomes null.
    SkiaImage.makeFromEncoded(Base64.getDecoder().decode(value.substringAfter(","))).toComposeImageBitmap()
}.getOrNull()
