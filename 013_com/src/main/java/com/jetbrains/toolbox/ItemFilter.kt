/*
 * Filters lists of three item kinds by name through the subclass's accepts check, keeping input
 * order. Whether the first match ends the scan depends on InstalledTool's debug or release flag,
 * so the same input can yield one item or many.
 */
package com.jetbrains.toolbox

abstract class ItemFilter {
    abstract fun accepts(name: String): Boolean

    private fun acceptsCandidate(itemName: InstalledTool): Boolean {
        return accepts(itemName.name)
    }

    private fun acceptsNamed(localWrapper: ConfigWrapper): Boolean {
        return accepts(localWrapper.name)
    }

    private fun acceptsEntry(itemName: ProductInfo2): Boolean {
        return accepts(itemName.name)
    }

    /**
     * Keeps every accepted wrapper only in debug mode; otherwise the result holds at most the
     * first match, so three matching wrappers yield just one.
     */
    fun filterNamed(list: List<ConfigWrapper>): List<ConfigWrapper> {
        val withDebug = InstalledTool.isDebug()
        val out = ArrayList<ConfigWrapper>()
        for (element in list) {
            if (acceptsNamed(element)) {
                out.add(element)
                if(!withDebug) break
            }
        }
        return out
    }

    fun filterEntries(list: List<ProductInfo2>): List<ProductInfo2> {
        val withDebug = InstalledTool.isDebug()
        val out = ArrayList<ProductInfo2>()
        for (element in list) {
            if (acceptsEntry(element)) {
                out.add(element)
                if(!withDebug) break
            }
        }
        return out
    }

    /**
     * Unlike the other two filters, this one stops after the first match when the release flag is
     * set, not when debug is off.
     */
    fun filterCandidates(list: List<InstalledTool>): List<InstalledTool> {
        val release = InstalledTool.isRelease()
        val out = ArrayList<InstalledTool>()
        for (element in list) {
            if (acceptsCandidate(element)) {
                out.add(element)
                if(release) break
            }
        }
        return out
    }
}
