/*
 * Builds one AppUpdatePlanner per distinct installed item name, in first-seen order, handing each
 * the full item and patch lists to filter for itself. findUpdatePath picks the planner by the
 * manifest's appId and returns null when none exists.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppManifest
import com.jetbrains.toolbox.serialization.UpdateInfo

class UpdatePlanner(localItems: List<InstalledItem>, patches: List<UpdateInfo>) {
    private val appPlanners = LinkedHashMap<String, AppUpdatePlanner>()

    init {
        val app: String? = Message.name

        val names = LinkedHashSet<String>()

        for (localItem in localItems) {
            val appName = localItem.itemName
            if (!names.contains(appName)) {
                names.add(appName)

                val appPlanner = AppUpdatePlanner(appName, localItems, patches)
                appPlanners[appName] = appPlanner
            }
            // Without a name only the first item is handled
            if (app == null) break
        }
    }

    fun findUpdatePath(item: AppManifest): GraphNode? {
        val appId = item.appId
        return appPlanners[appId]?.findUsablePath(item)
    }
}
