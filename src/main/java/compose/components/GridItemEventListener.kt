/*
 * Grid item event listener that accepts an event generator and does nothing.
 */
package compose.components

import org.jetbrains.crystal.EventGenerator

internal object GridItemEventListener : Function1<EventGenerator, Unit> {
    override fun invoke(generator: EventGenerator) {
        // no-op
    }
}
