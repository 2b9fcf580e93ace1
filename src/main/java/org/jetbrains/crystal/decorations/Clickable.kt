/*
 * Adds Compose's clickable modifier with the button role and no click label, then applies cursor
 * with the hand pointer icon and the same enabled flag. Element code gets both through one call.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role

/**
 * The default interaction source is remembered at the call site, so it survives recomposition. A
 * caller can pass its own source to share press and hover state with other modifiers.
 */
@Composable
fun Modifier.clickable(
    enabled: Boolean,
    indication: Indication?,
    interactionSource: MutableInteractionSource? = remember { MutableInteractionSource() },
    onClick: () -> Unit
): Modifier {
    // Role.Button makes accessibility services announce each such element as a button.
    return clickable(
        interactionSource = interactionSource,
        indication = indication,
        enabled = enabled,
        onClickLabel = null,
        role = Role.Button,
        onClick = onClick
    )
        .cursor(PointerIcon.Hand, enabled)
}
