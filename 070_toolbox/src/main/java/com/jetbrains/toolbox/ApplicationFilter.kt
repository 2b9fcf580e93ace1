/*
 * Keeps the elements of patch, plugin and app-item lists whose key string the subclass accepts.
 * Private helpers pick that string (name for AppItem, applicationId for PatchInfo, idField for
 * PluginDescriptor) and hand it to acceptsType, so one string rule covers all three kinds.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PatchInfo
import com.jetbrains.toolbox.model.PluginDescriptor

abstract class ApplicationFilter() {
    private fun acceptsAppItem(item: AppItem): Boolean   {
        return this.acceptsType(item.name)
    }

    private fun acceptsPatch(item: PatchInfo): Boolean  {
        return this.acceptsType(item.applicationId)
    }

    private fun acceptsPlugin(item: PluginDescriptor): Boolean  {
        return this.acceptsType(item.idField)
    }

    /**
     * The only decision point; subclasses judge a bare string and never see the item itself.
     */
    abstract fun acceptsType(applicationType: String): Boolean

    /**
     * Returns a new list in input order, never the input itself; an empty input gives an empty
     * list.
     */
    fun filterApplications(list: List<PatchInfo>): List<PatchInfo>  {
        val tmpArr: MutableList<PatchInfo> = ArrayList<PatchInfo>()
        for (element in list) {
            if (this.acceptsPatch(element)) {
                tmpArr.add(element)
            }
        }
        return tmpArr
    }

    fun filterPlugins(list: List<PluginDescriptor>): List<PluginDescriptor>  {
        val tmpArr: MutableList<PluginDescriptor> = ArrayList<PluginDescriptor>()
        for (element in list) {
            if (this.acceptsPlugin(element)) {
                tmpArr.add(element)
            }
        }
        return tmpArr
    }

    fun filterEntries(list: List<AppItem>): List<AppItem> {
        val tmpArr: MutableList<AppItem> = ArrayList<AppItem>()
        for (element in list) {
            if (this.acceptsAppItem(element)) {
                tmpArr.add(element)
            }
        }
        return tmpArr
    }
}
