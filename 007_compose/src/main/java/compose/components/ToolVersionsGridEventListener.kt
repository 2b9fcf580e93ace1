package compose.components

import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.datamodel.RemoteFeedItem

internal object ToolVersionsGridEventListener : Function2<RemoteFeedItem, EventGenerator, Unit> {
    override fun invoke(item: RemoteFeedItem, generator: EventGenerator) {
        // no-op
    }
}
