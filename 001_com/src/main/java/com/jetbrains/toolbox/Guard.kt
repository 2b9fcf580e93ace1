package com.jetbrains.toolbox

import c.b.Gq
import com.jetbrains.toolbox.serialization.ShellLaunchersKey

@Gq
sealed class Guard {

    // Serializes this instance polymorphically through the shared format.
    fun encode(): String = ShellLaunchersKey.json.encodeToString(serializer(), this)
}
