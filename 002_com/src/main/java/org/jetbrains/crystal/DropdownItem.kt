/*
 * Contract for a dropdown entry: state flags, optional tooltip and accessibility text, and
 * composable content taking a Boolean.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable

@Stable
public interface DropdownItem {
    public val enabled: Boolean
    public val readOnly: Boolean
    public val unsafe: Boolean

    public val tooltip: String?

    public val accessibleContent: String?
    public val content: @Composable (Boolean) -> Unit

    /**
     * An item that is disabled or read-only reports not clickable.
     */
    public val clickable: Boolean get() = enabled && !readOnly
}
