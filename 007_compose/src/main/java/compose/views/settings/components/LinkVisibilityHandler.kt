package compose.views.settings.components

import org.jetbrains.crystal.layout.CollapsibleColumnScope

/**
 * Callback invoked when the link row becomes visible or hidden.
 */
internal class LinkVisibilityHandler(
    private val collapsibleScope: CollapsibleColumnScope,
) : (Boolean) -> Unit {
    override fun invoke(isVisible: Boolean) {
        collapsibleScope.ensureVisible(isVisible)
    }
}
