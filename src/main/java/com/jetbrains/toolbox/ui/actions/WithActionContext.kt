package com.jetbrains.toolbox.ui.actions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.jetbrains.toolbox.platform.actions.context.ActionContext
import com.jetbrains.toolbox.ui.LocalActionContext

/**
 * Gives [content] the surrounding action context with what [extend] adds to it.
 */
@Composable
fun WithActionContext(extend: ActionContext.() -> ActionContext, content: @Composable () -> Unit) {
  CompositionLocalProvider(LocalActionContext provides LocalActionContext.current.extend(), content = content)
}
