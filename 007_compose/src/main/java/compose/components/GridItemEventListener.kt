package compose.components

import com.jetbrains.toolbox.analytics.EventGenerator

internal object GridItemEventListener : Function1<EventGenerator, Unit> {
    override fun invoke(generator: EventGenerator) {
        // no-op
    }
}
