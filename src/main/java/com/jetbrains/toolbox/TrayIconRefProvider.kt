/*
 * Exposes a JNA Pointer as a StateFlow holding its latest value.
 */
package com.jetbrains.toolbox

import com.sun.jna.Pointer
import kotlinx.coroutines.flow.StateFlow

interface TrayIconRefProvider {

    val trayIconPtr: StateFlow<Pointer>
}
