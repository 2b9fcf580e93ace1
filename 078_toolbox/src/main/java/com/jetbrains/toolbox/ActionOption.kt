/*
 * Immutable value grouping an option's id, title and cancelable flag.
 */
package com.jetbrains.toolbox

data class ActionOption(
    val id: String,
    val title: String,
    val cancelable: Boolean
)
