// Stand-in for the kollections library, which is served only as common metadata with no JVM
// variant: the members this project calls, handed on to the Kotlin standard library.
package kollections

import kotlin.collections.getOrNull as stdGetOrNull
import kotlin.collections.joinToString as stdJoinToString

fun <T> List<T>.getOrNull(index: Int): T? = stdGetOrNull(index)

fun <T> Iterable<T>.joinToString(separator: String, transform: (T) -> CharSequence): String =
    stdJoinToString(separator, transform = transform)
