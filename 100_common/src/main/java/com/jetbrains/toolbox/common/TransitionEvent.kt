/*
 * Serializable record of one move between two states, with its triggering event.
 */
package com.jetbrains.toolbox.common

import kotlinx.serialization.Serializable

@Serializable
data class TransitionEvent<State, Event>(val from: State, val to: State, val event: Event)
