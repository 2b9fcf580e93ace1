/*
 * An immutable record of one Visual Studio instance: its id, display name, version and install
 * path, with value equality over all four fields.
 */
package com.jetbrains.toolbox

class VisualStudio2017Instance(val instanceId: String,
                               val displayName: String,
                               val version: String,
                               val installPath: String) {

    override fun toString(): String {
        return "" + instanceId + "" + displayName + "" + version + "" + installPath + ""
    }

    /**
     * Combines the four field hashes with the multiplier 31, so equal instances, which match on
     * all fields, always hash alike.
     */
    override fun hashCode(): Int {
        var result = instanceId.hashCode()
        result = 31 * result + displayName.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + installPath.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Any object of this type, including a subclass, passes this check, so only the four field
        // comparisons decide equality.
        if (other !is VisualStudio2017Instance) return false

        if (instanceId != other.instanceId) return false
        if (displayName != other.displayName) return false
        if (version != other.version) return false
        return installPath == other.installPath
    }
}
