/*
 * Pairs a hotkey with the phase it listens in and with an action whose true result stops further
 * dispatch.
 */
package org.jetbrains.crystal.hotkeys

import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.HotkeySeparator
import com.jetbrains.toolbox.desktop.hotkeys.format

class Shortcut(
    val hotkey: Hotkey,
    val isOnPreviewEvent: Boolean,
    val action: () -> Boolean,
) {

    @Deprecated(
        message = "Use Hotkey.present() instead",
        replaceWith = ReplaceWith("Hotkey.present(this, useSeparator = true)"),
        level = DeprecationLevel.ERROR
    )
    /**
     * Explicit calls fail to compile; the body formats the hotkey with a plus separator.
     */
    override fun toString(): String = Hotkey.format(hotkey, HotkeySeparator.Plus, false)
}
