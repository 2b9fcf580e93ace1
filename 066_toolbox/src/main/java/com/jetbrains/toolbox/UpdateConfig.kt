/*
 * Declares a serializable configuration record that groups an Updates value with lists of
 * releases, item details and project entries.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ItemDetails
import com.jetbrains.toolbox.serialization.ProductRelease
import com.jetbrains.toolbox.serialization.ProjectEntry
import com.jetbrains.toolbox.serialization.Updates
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only defaultUpdates gets a custom key, default_updates; every other property serializes under
 * its own name. channels, feeds and sources share the ProductRelease element type.
 */
@Serializable
data class UpdateConfig(
    @SerialName("default_updates") private val defaultUpdates: Updates,
    private val channels: List<ProductRelease>,
    private val feeds: List<ProductRelease>,
    private val sources: List<ProductRelease>,
    private val entries: List<ItemDetails>,
    private val filters: List<ProjectEntry>
) : ApplicationStrings()
