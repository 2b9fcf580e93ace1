/*
 * Caps how many dropped log messages the recorder retains at once.
 */
package com.jetbrains.toolbox.gateway.dummy

internal const val FLIGHT_RECORDER_CAPACITY = 100
