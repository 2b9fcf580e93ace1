package compose.components

import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.feed.RemoteFeedItem

internal object ToolVersionsGridEvent : (RemoteFeedItem, EventGenerator) -> Unit {

    override operator fun invoke(
        item: RemoteFeedItem,
        generator: EventGenerator
    ) {
        // Intentionally empty: no event data is added for a feed item.
    }

}
