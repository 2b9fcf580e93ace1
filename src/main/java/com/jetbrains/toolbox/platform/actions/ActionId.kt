/*
 * Wraps a string so action ids stay a distinct type from other strings.
 */
package com.jetbrains.toolbox.platform.actions

@JvmInline
value class ActionId(private val id: String)
