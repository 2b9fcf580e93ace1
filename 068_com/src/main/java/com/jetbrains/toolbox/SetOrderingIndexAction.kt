/*
 * Applies an ordering index for one feed item to SelfSettings when invoked, as a (SelfSettings) ->
 * Unit value. The item sits in a Ref.ObjectRef, so it is read at call time rather than at
 * construction.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.settings.SelfSettings
import kotlin.jvm.internal.Ref

internal class SetOrderingIndexAction(private val item: Ref.ObjectRef<LocalFeedItem>, private val order: Int) : (SelfSettings) -> Unit {
    override fun invoke(settings: SelfSettings) {
        // The application type and channel id come from whatever element the ref holds when invoke
        // runs. If the ref is reassigned between construction and the call, a different entry
        // receives this order value.
        settings.setOrderingIndex(item.element.applicationType,item.element.channelId, order)
    }

    companion object {
        
// Decoded once when the class is initialised.
private val parameterName: String = (118).let { mask ->
val masked = ""
val maskedChars = masked.toCharArray()
if (maskedChars.size < 2) maskedChars[0] = (maskedChars[0].code xor 76).toChar()
for (index in maskedChars.indices) {
maskedChars[index] = (maskedChars[index].code xor (mask xor when (index % 7) {
0 -> 55
1 -> 42
2 -> 51
3 -> 86
4 -> 42
5 -> 100
else -> 76
})).toChar()
}
       String(maskedChars)
    }.intern()    }
}
