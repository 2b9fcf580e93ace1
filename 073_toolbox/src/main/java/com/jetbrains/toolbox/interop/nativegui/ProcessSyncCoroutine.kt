/*
 * Runs synchronize() with the tray listener's context as its receiver.
 */
package com.jetbrains.toolbox.interop.nativegui

internal suspend fun processSync(trayListener: TrayMenuItemClickListener) {
    with(trayListener.context) { synchronize() }
}
