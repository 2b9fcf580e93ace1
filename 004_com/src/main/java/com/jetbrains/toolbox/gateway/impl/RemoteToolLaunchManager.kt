/*
 * Holds the tool launch timeout, counted in seconds.
 */
package com.jetbrains.toolbox.gateway.impl

private const val TOOL_LAUNCH_TIMEOUT_SECONDS = 20
