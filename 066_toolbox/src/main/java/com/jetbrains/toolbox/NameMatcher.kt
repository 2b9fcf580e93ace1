package com.jetbrains.toolbox

import java.util.function.Predicate

internal class NameMatcher<T>(private val api: SelfApi<T>, val name: String, val owner: ApplicationStrings) : Predicate<RequestPath> {
    override fun test(t: RequestPath) = t.name == name
}
