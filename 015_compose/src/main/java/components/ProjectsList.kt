/*
 * Project-list actions as suspend helpers: settings changes are wrapped in Function1<SelfSettings,
 * Unit> objects and handed to settingsManager.updateSettings, while opening a project passes
 * straight through to openProject.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.settings.SelfSettings

/**
 * Passes both arguments unchanged to openProject and returns its result.
 */
private suspend fun openProjectEntry(applicationManager: ApplicationManager, entry: ApplicationManagerModelProjectEntry) = openProject(applicationManager, entry)

private suspend fun markProjectSpecial(settingsManager: SettingsManager, entry: ApplicationManagerModelProjectEntry)
{
    settingsManager.updateSettings(MarkSpecialProject(entry))
}

/**
 * Unlike markProjectSpecial, the stored value depends on the entry's favorite flag as read when
 * the function object is invoked.
 */
private suspend fun toggleProjectSpecial(settingsManager: SettingsManager, entry: ApplicationManagerModelProjectEntry) {
    settingsManager.updateSettings(ToggleSpecialProject(entry))
}

// Flips the project's special-project flag based on its current favorite state.
private class ToggleSpecialProject(private val entry: ApplicationManagerModelProjectEntry) : Function1<SelfSettings, Unit> {

    companion object {
        /**
         * Only the first element is used, as the key argument to setSpecialProject.
         */
        private val settingKeys = arrayOf("8QÜ")
    }

    override fun invoke(settings: SelfSettings) {
        // A project with favorite = true is stored with false, and favorite = false stores true.
        settings.setSpecialProject(entry.project.fullPath, settingKeys[0], !entry.project.favorite)
    }
}

private class MarkSpecialProject(private val entry: ApplicationManagerModelProjectEntry) : Function1<SelfSettings, Unit> {
    companion object {
        private val settingKeys = arrayOf("\u001A¹6")
    }

    override fun invoke(settings: SelfSettings) {
        // Always stores true, whatever the favorite state.
        settings.setSpecialProject(entry.project.fullPath, settingKeys[0], true)
    }
}

private class SetDefaultOpenItem(private val openItem: OpenItem, private val entry: ApplicationManagerModelProjectEntry) : Function1<SelfSettings, Unit> {
    override fun invoke(settings: SelfSettings) {
        val key = openItem.key
        // If the chosen item's key already equals the entry's default key, nothing is written;
        // otherwise the item's application type and channel id are stored.
        if (key != entry.defaultOpenItemKey) {
            settings.setDefaultOpenItem(
                entry.project.fullPath, openItem.applicationType, openItem.channelId
            )
        }
    }
}
