package telriren

import androidx.compose.ui.focus.FocusState

/** What a control tells its caller: focus came, focus left with a value, or the value changed. */
sealed class Signal<out T> {
    data object Focus : Signal<Nothing>()
    data class Blur<out T>(val value: T) : Signal<T>()
    data class Change<out T>(val value: T) : Signal<T>()
}

/**
 * Turns focus changes into signals: Focus when the control gains focus; when it loses it, runs
 * [onBlur] and sends Blur with what it returns.
 */
class FocusManager<T>(private val onSignal: (Signal<T>) -> Unit, private val onBlur: () -> T) {
    /**
     * Starts unfocused, so a first state without focus sends nothing.
     */
    private var focused = false

    /**
     * Sends only when hasFocus flips; repeated states send nothing. The Blur value is read when
     * focus leaves.
     */
    val handler: (FocusState) -> Unit = { state ->
        if (state.hasFocus != focused) {
            focused = state.hasFocus
            onSignal(if (focused) Signal.Focus else Signal.Blur(onBlur()))
        }
    }
}
