/*
 * Holds two lists of app channel entries, items and extras, each empty by default.
 */
package com.jetbrains.toolbox.model

import c.b.Ib

@Ib
data class ItemLists(
    val items: List<AppChannelEntry> = ArrayList(),
    val extras: List<AppChannelEntry> = ArrayList())
