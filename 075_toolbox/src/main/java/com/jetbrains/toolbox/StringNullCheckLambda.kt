/*
 * A singleton one-argument function that accepts a String and does nothing with it.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

private object StringNullCheckLambda : Lambda<kotlin.Unit>(1), kotlin.jvm.functions.Function1<kotlin.String, kotlin.Unit> {

    override fun invoke(p1: String) { return consume(p1) }

    fun consume(s: String) {}
}
