/*
 * Derives names for app items and groups the stored items by those names. A name comes from the
 * item's saved settings and is the stored file name if it is valid, and otherwise a key built from
 * the version type name and the item id. Items with no settings or no derivable name are left out
 * of the grouping.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelSettings

class ItemNameResolver(
    private val settings: AppEnvironment,
    private val registry: SettingsRepository
)
{

    fun getItemName(item: AppItem): String? {
        // Items without loaded settings have no name.
        val mididata = registry.loadSettings(item) ?: return null

        // A missing or invalid stored file name falls back to buildItemKey.
        val resolvedName = readJsonPath(mididata) ?: buildItemKey(item) ?: return null

        // On Windows the suffix in strings[3] is appended.
        return if (PlatformEnvironment.instance.isWindows) resolvedName + strings[3] else resolvedName
    }

    private fun readJsonPath(obj: ChannelSettings): String? {
        val msgType = obj.fileName() ?: ""
        // A missing file name becomes an empty string, which is then kept only if FileUtils
        // accepts it.
        return msgType.takeIf { FileUtils.isValidFileName(it) }
    }

    fun buildItemKey(item: AppItem): String? {
        // Uninstalled or versionless items get no key.
        if (!item.isInstalled()) return null

        val version = item.feedItem().version() ?: return null

        val normalizedId = when {
            item.id() == strings[9] -> ""
            // An id starting with strings[8] loses its first three characters before it is joined
            // to the type name.
            item.id().startsWith(strings[8]) -> item.id().substring(3)
            else -> item.id()
        }

        val typeName = version.typeName()
        // A null type name gives a null key.
        return typeName?.plus(normalizedId)
    }

    fun groupItemsByName(skipItem: AppItem): Map<String, List<AppItem>> {
        val stopFlag = ControlFlags.current()
        val map = mutableMapOf<String, List<AppItem>>()
        for (entry in settings.storage().entries()) {
            val item = entry.item()
            if (!item.isSame(skipItem)) {
                val name = getItemName(item)
                if (name != null) {
                    // Items that share a name end up in one list, in storage order.
                    map.compute(name, ItemListMerger(item))
                }
            }
            // a non-zero flag ends the scan after the first entry
            if (stopFlag != 0) break
        }
        return map
    }

    companion object {
        internal val strings = arrayOf<String>(
            "3~%\u001bt-\nD.\u001d\u0006g,",
            "\'%\nqed\u001cm\u001b~\'\u00071f0\u0010g",
            "tX{R\u007f\r4R",
            "l\\r\\&fXgM$\\",
            "n\$fTyQ0,\u0001Z,\u0001g,",
            "0,",
            "Cg\u0006",
            "\u0007sy",
            "\u000e1x",
            ""
        )
    }
}
