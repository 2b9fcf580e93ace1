/*
 * Wraps a list of config entries, which is empty when none is given.
 */
package com.jetbrains.toolbox.model

import c.b.Ib

@Ib
data class FeedGroups(
    val groups: List<ConfigEntry> = ArrayList())
