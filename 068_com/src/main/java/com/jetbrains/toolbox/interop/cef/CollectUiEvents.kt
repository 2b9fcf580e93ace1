/*
 * Turns UI events from the global UI state into calls on the Toolbox window: show, hide and
 * dispose, or switch the navigator to the Services tab. Events are handled one at a time inside
 * collect.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.demo.ToolboxWindow
import org.tinylog.kotlin.Logger

suspend fun collectUiEvents(
    uiGlobalState: UIGlobalState,
    window: ToolboxWindow,
) {
    uiGlobalState.events.collect {
        when (it) {
            UIEvent.showWindow -> {
                window.show()
            }
            UIEvent.hideAndDisposeWindow -> {
                window.hideAndDispose()
            }
            UIEvent.switchToServicesTab -> {
                // A tab change failure is logged instead of rethrown, so event collection keeps
                // running.
                try {
                    window.navigator.changeTab(Tab.Services)
                } catch (e: Throwable) {
                    Logger.error(e, errorLogMessage)
                }
            }
        }
    }
}

private val errorLogMessage: String = "".decodeString64(43)

// Decodes an obfuscated string constant with the given key.
private fun String.decodeString64(i: Int): String {
    val chars = toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x78).toChar()
    }
    for (i2 in chars.indices) {
        // Each character is XORed with the key combined with one of seven constants picked by its
        // index mod 7, so the mask repeats every seven characters.
        chars[i2] = (chars[i2].code xor (when (i2 % 7) {
            0 -> i xor 60
            1 -> i xor 44
            2 -> i xor 87
            3 -> i xor 67
            4 -> i xor 49
            5 -> i xor 6
            else -> i xor 120
        })).toChar()
    }
    return String(chars).intern()
}
