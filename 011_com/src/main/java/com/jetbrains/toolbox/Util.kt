package com.jetbrains.toolbox

/**
 * checks if the value matches the filter
 */
fun valueMatches(value: String, filter: String) = filter.isEmpty() || value.contains(filter, ignoreCase = true)
