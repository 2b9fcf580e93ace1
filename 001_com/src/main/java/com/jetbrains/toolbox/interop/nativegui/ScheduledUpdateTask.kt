package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.DefaultUrlHandler
import com.jetbrains.toolbox.FeedSource
import com.jetbrains.toolbox.ItemRepository2
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.Storage
import com.jetbrains.toolbox.ToolboxOwner
import com.jetbrains.toolbox.UpdateReason

/**
 * Class handling a scheduled update request.
 * Request is represented as a sequence of steps run one after another.
 */
internal class ScheduledUpdateTask(private val items: ItemRepository2, private val owner: ToolboxOwner, private val handler: DefaultUrlHandler, private val settings: SettingsManager, private val storage: Storage) {
    
    /**
     * Actually performs a task.
     */
    public suspend fun run() {
        items.loadResources()
        owner.refresh()
        handler.publishSnapshot(UpdateReason.SCHEDULED_UPDATE)
        handler.uninstallHiddenItems()
        
        val clone = (items as FeedSource)
        
        clone.refresh()
        owner.refresh()
        settings.applySettings(SettingsReleaser)
        storage.refresh()
    }
}
