/*
 * Renders a field whose value is a JSON rich-text document of blocks with inline style ranges, one
 * Text per block. JoyRichTextField hands the raw string to DraftJsRichText, which decodes it into
 * the serializable models. BlockView turns each block into an AnnotatedString, and toColor parses
 * rgb color style names. Nothing is drawn when the value is null or fails to decode.
 */
package telriren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import telriren.fields.RichTextField
import kollections.getOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The column is tagged with the field id so tests can find it, and an 8dp spacer follows the
 * rendered blocks.
 */
@Composable
fun JoyRichTextField(field: RichTextField) {
    Column(
        modifier = Modifier
            .testTag(field.id)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        DraftJsRichText(value = field.value)
        Spacer(modifier = Modifier.height(8.dp))
    }
}

// region Models
@Serializable
data class Block(
    val key: String = "",
    val text: String = "",
    val type: String = "unstyled",
    val depth: Int = 0,
    val inlineStyleRanges: List<StyleRange> = emptyList(),
    val entityRanges: List<EntityRange> = emptyList(),
    val data: Map<String, JsonElement> = emptyMap()
)

/**
 * A style name applied to text characters from offset up to offset + length, exclusive; offset 2
 * with length 3 covers characters 2, 3 and 4.
 */
@Serializable
data class StyleRange(
    val offset: Int,
    val length: Int,
    val style: String
)

@Serializable
data class EntityRange(
    val offset: Int,
    val length: Int,
    val key: Int
)

@Serializable
data class Entity(
    val type: String,
    val data: JsonObject
)

/**
 * The top-level document; when a key is absent from the JSON, the default empty list or map is
 * used.
 */
@Serializable
data class Value(
    val blocks: List<Block> = emptyList(),
    val entityMap: Map<String, Entity> = emptyMap()
)
// endregion

// region Renderers
@Composable
private fun DraftJsRichText(value: String?) {
    /**
     * ignoreUnknownKeys lets documents carry extra properties, and remember keeps one configured
     * Json instance across recompositions.
     */
    val json = remember { Json { ignoreUnknownKeys = true } }
    /**
     * A null value becomes an empty string, which fails to decode, so runCatching yields null and
     * no blocks are drawn.
     */
    val parsed = runCatching { json.decodeFromString(Value.serializer(), value ?: "") }.getOrNull()

    parsed?.blocks?.forEach { block ->
        BlockView(block)
    }
}

@Composable
private fun BlockView(block: Block) {
    val builder = AnnotatedString.Builder()
    builder.append(block.text)
    block.inlineStyleRanges.forEach { range ->
        val style: SpanStyle? = when {
            range.style.startsWith("fontsize-") -> {
                // "fontsize-24" gives 24.sp, while a non-numeric suffix such as "fontsize-big"
                // falls back to 16.sp.
                val sp = range.style.removePrefix("fontsize-").toIntOrNull() ?: 16
                SpanStyle(fontSize = sp.sp)
            }
            // This is a prefix test, so any style name beginning with BOLD also renders bold.
            range.style.startsWith("BOLD") -> SpanStyle(fontWeight = FontWeight.Bold)
            range.style.startsWith("color-") -> {
                // Supports color-rgb(r, g, b)
                toColor(range.style)?.let { SpanStyle(color = it) }
            }
            else -> null
        }
        // Style names matching no branch, or colors that fail to parse, add no span.
        if (style != null) {
            builder.addStyle(style, range.offset, range.offset + range.length)
        }
    }

    val annotated = builder.toAnnotatedString()
    // The alignment comes from the block's "text-align" data entry, and a missing or unknown value
    // gives left alignment.
    val align = when (block.data["text-align"]?.jsonPrimitive?.content) {
        "center" -> TextAlign.Center
        "right" -> TextAlign.Right
        else -> TextAlign.Left
    }
    Text(
        text = annotated,
        modifier = Modifier.fillMaxWidth(),
        textAlign = align
    )
}

private fun toColor(style: String): Color? {
    if (!style.startsWith("color-")) return null
    val v = style.substringAfter("color-")
    return when {
        v.startsWith("rgb(") -> {
            // "color-rgb(10, 20, 30)" splits into "10", " 20", " 30"; the parts are trimmed so
            // spaces after the commas are allowed.
            val comps = style.substringAfter("rgb(").substringBefore(")").split(",").map(String::trim)
            // A missing or non-numeric component returns null for the whole color, so "rgb(10,
            // 20)" yields no span.
            val r = comps.getOrNull(0)?.toIntOrNull() ?: return null
            val g = comps.getOrNull(1)?.toIntOrNull() ?: return null
            val b = comps.getOrNull(2)?.toIntOrNull() ?: return null
            Color(r, g, b)
        }
        else -> null
    }
}
// endregion
