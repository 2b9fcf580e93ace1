package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem2
import kotlinx.serialization.Serializable

@Serializable
class ModuleWrapper (private val module: FeedItem2) :
    ConfigBase() {

    override fun toString(): String  = "{ module = $module }"

    override fun hashCode(): Int {
        var result = module.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ModuleWrapper) return false
        if (module != other.module) return false
        return true
    }

}
