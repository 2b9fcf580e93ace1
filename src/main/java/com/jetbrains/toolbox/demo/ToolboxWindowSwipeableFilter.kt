package com.jetbrains.toolbox.demo

import androidx.compose.material.SwipeableState

// Keeps every saveable value except swipeable states.
internal object ToolboxWindowSwipeableFilter : (Any) -> Boolean {
    override operator fun invoke(value: Any): Boolean {
        return value !is SwipeableState<*>
    }
}
