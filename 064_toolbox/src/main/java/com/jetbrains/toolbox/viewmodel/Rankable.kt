package com.jetbrains.toolbox.viewmodel

/** An item a search filter ranks: the higher the score, the better the item matches the filter. */
interface Rankable {
    fun rankByMatch(filter: String): Int
}
