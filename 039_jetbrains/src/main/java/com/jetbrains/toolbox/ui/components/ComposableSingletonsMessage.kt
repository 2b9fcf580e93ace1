/*
 * Holds four shared composable lambdas, each run in a RowScope, that draw a single message icon
 * for the update, info, warning and error cases.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.notifications.MessageIcon
import com.jetbrains.toolbox.ui.notifications.DefaultInfoMessageAccent

object `ComposableSingletons$MessageKt` {
    internal val `lambda$467519989`: @Composable RowScope.() -> Unit = {
        MessageIcon(GenericImageKeys.update, DefaultInfoMessageAccent.current)
    }

    /**
     * The other three lambdas just call the matching icon composables, with no extra arguments.
     */
    internal val `lambda$286232760`: @Composable RowScope.() -> Unit = {
        InfoMessageIcon()
    }

    internal val `lambda$-35488578`: @Composable RowScope.() -> Unit = {
        WarningMessageIcon()
    }

    internal val `lambda$1275845458`: @Composable RowScope.() -> Unit = {
        ErrorMessageIcon()
    }
}
