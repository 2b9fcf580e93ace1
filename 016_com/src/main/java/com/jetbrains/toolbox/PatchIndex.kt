package com.jetbrains.toolbox

/**
 * @param localItems list of local App items
 * @param patches list of patch items
 */
class PatchIndex(private val localItems: List<InstalledApp>, private val patches: List<AppSettingsKeys>) {
  private val byApp = mutableMapOf<String, PatchResolver>()

  init {
    val names = localItems.mapTo(linkedSetOf<String>(), InstalledApp::name)

    for (name in names) {
      byApp[name] = PatchResolver(name, localItems, patches)
    }
  }

  fun find(remoteItem: EntryPath): PatchBundle? {
    val patchResolver = byApp[remoteItem.id]
    return patchResolver?.find(remoteItem)
  }
}
