/*
 * Lets the user move back and forward through the navigator's screen history with the mouse's
 * back/forward buttons and with the history hotkeys. It watches the navigator's previous and next
 * screen streams, and a direction is available only while its screen is non-null. On Linux, the
 * mouse buttons never navigate, but the hotkeys still do.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isBackPressed
import androidx.compose.ui.input.pointer.isForwardPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.NavigateBackInHistory
import com.jetbrains.toolbox.ui.navigation.NavigateForwardInHistory
import org.jetbrains.crystal.hotkeys.HotkeyEffect

@Composable
fun withHistoryNavigation(content: @Composable () -> Unit) {
    val navigator: Navigator = LocalNavigator.current
    val prevScreen by navigator.previousScreen.collectAsState()
    val nextScreen by navigator.nextScreen.collectAsState()

    // A null screen means there is no history in that direction, so that direction is disabled.
    val hasPrevScreen = prevScreen != null
    val hasNextScreen = nextScreen != null

    val isOsLinux = Os.isLinux
    val allowNavigateBackWithPointer = hasPrevScreen && !isOsLinux
    val allowNavigateForwardWithPointer = hasNextScreen && !isOsLinux

    // The remember keys rebuild the handler whenever a flag or the navigator changes, so the
    // handler never acts on stale availability.
    val pointerHandler: AwaitPointerEventScope.(PointerEvent) -> Unit = remember(allowNavigateBackWithPointer, navigator, allowNavigateForwardWithPointer) {
        { event ->
            if (allowNavigateBackWithPointer && event.buttons.isBackPressed) {
                if (event.changes.any { !it.isConsumed }) { // check if parent doesn't consume the event
                    // Marking every change consumed stops other handlers that check isConsumed
                    // from acting on the same press.
                    event.changes.forEach { it.consume() }
                    navigator.back()
                }
            }
            if (allowNavigateForwardWithPointer && event.buttons.isForwardPressed) {
                if (event.changes.any { !it.isConsumed }) { // check if parent doesn't consume the event
                    event.changes.forEach { it.consume() }
                    navigator.forward()
                }
            }
        }
    }

    // Only press events are handled, so one click navigates once rather than also on release.
    Box(modifier = Modifier.onPointerEvent(PointerEventType.Press, onEvent = pointerHandler)) {
        content()
    }

    // The hotkey action captures hasPrevScreen from the composition, so a key press with no
    // previous screen does nothing.
    HotkeyEffect(
        hotkey = NavigateBackInHistory,
        action = remember(hasPrevScreen, navigator) {
            fun() {
                if (hasPrevScreen) {
                    navigator.back()
                }
            }
        }
    )

    HotkeyEffect(
        hotkey = NavigateForwardInHistory,
        action = remember(hasNextScreen, navigator) {
            fun() {
                if (hasNextScreen) {
                    navigator.forward()
                }
            }
        }
    )
}
