package compose.components

import com.jetbrains.toolbox.analytics.EventGenerator

internal object GridItemEvent : (EventGenerator) -> Unit {

    override operator fun invoke(generator: EventGenerator) {
        // Intentionally empty: no event data is added for a grid item.
    }
    
}
