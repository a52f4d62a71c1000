// Stand-in for the cinematic library, which is served only as common metadata with no JVM
// variant: a small working replacement holding just the members this project calls.
package cinematic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/** A value that can be watched: every change is handed to the current watchers. */
class Live<S>(initial: S) {
    private val watchers = mutableListOf<(S) -> Unit>()

    var value: S = initial
        set(value) {
            field = value
            watchers.toList().forEach { it(value) }
        }

    /** Calls [watcher] on each change until the returned function is called. */
    fun watch(watcher: (S) -> Unit): () -> Unit {
        watchers += watcher
        return { watchers -= watcher }
    }
}

/** The current value, recomposing the caller whenever the value changes. */
@Composable
fun <S> Live<S>.watchAsState(): S {
    val state = remember(this) { mutableStateOf(value) }
    DisposableEffect(this) {
        state.value = value
        val stop = watch { state.value = it }
        onDispose { stop() }
    }
    return state.value
}
