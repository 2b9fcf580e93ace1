/*
 * Holds one tool entry: its application id and channel, a no-argument action, and a composable
 * content lambda that takes an enabled flag and a click handler.
 */
package components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import compose.components.ToolUninstallInfo

data class ToolItem(
    val key: ApplicationIdAndChannel, val onEnter: () -> Unit,
    val content: @Composable (enabled: Boolean, onClick: (ToolUninstallInfo?) -> Unit) -> Unit
) {
    /**
     * Lambdas compare by identity unless their class overrides equals, so two items with the same
     * key but separately created lambdas are unequal.
     */
    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + onEnter.hashCode()
        result = 31 * result + content.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ToolItem) return false

        if (key != other.key) return false
        if (onEnter != other.onEnter) return false
        if (content != other.content) return false

        return true
    }
}
