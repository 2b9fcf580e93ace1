/*
 * Listener for version grid events that takes a feed item and its event generator, then does
 * nothing.
 */
package compose.components

import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.feed.RemoteFeedItem

internal object ToolVersionsGridEventListener : Function2<RemoteFeedItem, EventGenerator, Unit> {
    override fun invoke(item: RemoteFeedItem, generator: EventGenerator) {
        // no-op
    }
}
