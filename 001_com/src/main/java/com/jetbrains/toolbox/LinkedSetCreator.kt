package com.jetbrains.toolbox

import java.util.LinkedHashSet
import java.util.function.Function

internal object LinkedSetCreator : Function<String, MutableSet<String>> {
    override fun apply(paramValue: String): MutableSet<String> = LinkedHashSet<String>()
}
