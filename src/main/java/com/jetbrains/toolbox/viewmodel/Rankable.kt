package com.jetbrains.toolbox.viewmodel

/** An item a search filter ranks: the higher the score, the better the item matches the filter. */
interface Rankable {
    fun rankByMatch(filter: String): Int
}

/** The items that match [filter] (a score above zero), best match first; items with equal scores keep their order. */
fun <T : Rankable> rankedByMatch(items: List<T>, filter: String): List<T> =
    items.map { it to it.rankByMatch(filter) }.filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }
