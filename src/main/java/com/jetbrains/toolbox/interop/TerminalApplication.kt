/*
 * Holds one discovered terminal: its identifier and the product name shown for it.
 */
package com.jetbrains.toolbox.interop

data class TerminalApplication(
    val id: TerminalId,
    val productName: String,
)
