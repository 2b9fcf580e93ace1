/*
 * Builds the title for an installed-tool settings screen: invoke finds the entry whose application
 * type and channel id match the screen's pair, returning the screen's custom name if it is set,
 * else the entry's name and version.
 */
package navigation

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

/**
 * Get application name
 *
 * @param containingCollection a collection containing installed tools
 * @param settings Screen.InstalledToolSettings
 */
internal class InstalledToolSettingsTitleName(
    private val containingCollection: List<ApplicationManagerModelLocalEntryModel>,
    private val settings: Screen.InstalledToolSettings
) : () -> String {

    override fun invoke(): String {
        val utilCode = guardFlag()
        // Throws NoSuchElementException if nothing matches; when several entries match, the first
        // in list order wins.
        return containingCollection.first { entry ->
            entry.feedItem.applicationType == settings.idAndChannel.applicationId &&
                    entry.channelId == settings.idAndChannel.channelId
        }.run {
            val customName = settings?.customName
            if (!customName.isNullOrEmpty()) {
                customName
            } else {
                feedItem.nameAndVersion
            }
        }.also {
            if(utilCode != 0) Screen.guardScreens(arrayOfNulls<Screen>(5))
        }
    }
}
