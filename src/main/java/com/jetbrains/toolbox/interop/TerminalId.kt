/*
 * Typed wrapper around a terminal identifier string, inlined to the raw string at runtime.
 */
package com.jetbrains.toolbox.interop

@JvmInline
value class TerminalId(val value: String)
