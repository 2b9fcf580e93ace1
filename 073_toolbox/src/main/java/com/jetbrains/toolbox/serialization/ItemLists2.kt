/*
 * Holds two serializable lists of AppChannelInfo; each defaults to a fresh empty mutable list, so
 * an absent field decodes as empty.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
data class ItemLists2(
    val firstList: MutableList<AppChannelInfo> = mutableListOf(),
    val secondList: MutableList<AppChannelInfo> = mutableListOf()
)
