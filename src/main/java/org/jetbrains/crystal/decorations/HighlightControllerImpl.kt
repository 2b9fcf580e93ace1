/*
 * Keeps a single highlight request in a state flow and lets consumers take it by token. request
 * replaces the state with an unclaimed Pending event, claim marks it taken once, unclaim hands it
 * back, and clear returns to Idle. A token that does not match the pending event leaves the state
 * as it is.
 */
package org.jetbrains.crystal.decorations

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class HighlightControllerImpl(
    private val id: HighlightControllerInstance
) : HighlightController {

    private val _state = MutableStateFlow<HighlightState>(HighlightState.Idle)
    override val state: StateFlow<HighlightState> = _state

    /**
     * A new request overwrites any pending one, claimed or not.
     */
    override fun request(highlightTarget: HighlightTarget) {
        _state.value = HighlightState.Pending(
            event = HighlightEvent(highlightTarget, nextToken()),
            claimed = false
        )
    }

    /**
     * Returns true only when the token matches an unclaimed Pending event. A second claim with the
     * same token returns false.
     */
    override fun claim(token: Long): Boolean {
        var result = false

        _state.update { current ->
            when (current) {
                is HighlightState.Pending -> {
                    if (current.event.token == token && !current.claimed) {
                        result = true
                        current.copy(claimed = true)
                    } else {
                        current
                    }
                }

                else -> current
            }
        }

        return result
    }

    /**
     * Only the current claimed event is released, so another consumer can then claim it.
     */
    override fun unclaim(token: Long) {
        _state.update { current ->
            when (current) {
                is HighlightState.Pending -> {
                    if (current.event.token == token && current.claimed) {
                        current.copy(claimed = false)
                    } else {
                        current
                    }
                }

                else -> current
            }
        }
    }

    /**
     * Clearing works whether or not the event was claimed, but only for the matching token.
     */
    override fun clear(token: Long) {
        _state.update { current ->
            when (current) {
                is HighlightState.Pending -> if (current.event.token == token) {
                    HighlightState.Idle
                } else {
                    current
                }

                else -> current
            }
        }
    }

}
