/*
 * Exposes the tray icon's native pointer as observable state that may be null.
 */
package com.jetbrains.toolbox.desktop.tray

import com.sun.jna.Pointer
import kotlinx.coroutines.flow.StateFlow

interface TrayIconRefProvider {

  fun getTrayIconPtr(): StateFlow<Pointer?>
}
