package compose.components

import org.jetbrains.crystal.EventGenerator

internal object GridItemEvent : (EventGenerator) -> Unit {

    override operator fun invoke(generator: EventGenerator) {
        // Intentionally empty: no event data is added for a grid item.
    }
    
}
