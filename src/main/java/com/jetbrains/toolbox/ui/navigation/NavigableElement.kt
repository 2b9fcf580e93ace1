/*
 * Pairs a navigation key with a focus requester; equality compares both.
 */
package com.jetbrains.toolbox.ui.navigation

import androidx.compose.ui.focus.FocusRequester

data class NavigableElement(val key: Any, private val focusRequester: FocusRequester)
