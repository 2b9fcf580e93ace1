/*
 * Base for name-based filters: subclasses define accepts, and the three list helpers keep entries
 * it accepts, keyed by product code for remote licenses and by getName for local items and app
 * items.
 */
package com.jetbrains.toolbox

abstract class Filter {
    abstract fun accepts(paramName: String): Boolean

    fun filterRemote(list: List<LicenseDetails>): List<LicenseDetails> = list.filter(::acceptsRemote)

    fun filterLocal(list: List<ItemId>): List<ItemId> = list.filter(::acceptsLocal)

    fun filterOptions(list: List<AppItem>): List<AppItem> = list.filter(::acceptsOption)

    private fun acceptsOption(item: AppItem): Boolean =
        accepts(item.getName())

    private fun acceptsLocal(itemId: ItemId): Boolean =
        accepts(itemId.getName())

    private fun acceptsRemote(license: LicenseDetails): Boolean =
        accepts(license.productCode)
}
