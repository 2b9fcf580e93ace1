/*
 * Value type pairing an application id and channel with a name and an icon string.
 */
package components

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel

data class ToolEntryForCloning(
    val applicationIdAndChannel: ApplicationIdAndChannel,
    val name: String,
    val icon: String
) {
    /**
     * Folds all three fields with the usual 31 multiplier, matching the fields equals compares, so
     * equal entries always share a hash.
     */
    override fun hashCode(): Int {
        var result = applicationIdAndChannel.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + icon.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ToolEntryForCloning) return false

        if (applicationIdAndChannel != other.applicationIdAndChannel) return false
        if (name != other.name) return false
        if (icon != other.icon) return false

        return true
    }
}
