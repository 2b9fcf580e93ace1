/*
 * Defines what each platform terminal integration provides: discover lists the terminal
 * applications it can offer, and the suspending launch starts a request in a chosen target and
 * reports the outcome.
 */
package com.jetbrains.toolbox.interop.terminal

import com.jetbrains.toolbox.interop.TerminalApplication
import com.jetbrains.toolbox.interop.TerminalLaunchRequest
import com.jetbrains.toolbox.interop.TerminalLaunchResult
import com.jetbrains.toolbox.interop.TerminalLaunchTarget

internal interface TerminalBackend {
    fun discover(): List<TerminalApplication>
    suspend fun launch(request: TerminalLaunchRequest, target: TerminalLaunchTarget): TerminalLaunchResult
}
