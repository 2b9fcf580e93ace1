package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.plus

/**
 * A scope for work a screen starts off the UI thread: the composition's scope on
 * Dispatchers.Default. It keeps the composition's job, so the work is cancelled when the screen
 * leaves the composition.
 */
@Composable
fun rememberComputationScope(uiCoroutineScope: CoroutineScope = rememberCoroutineScope()): CoroutineScope =
  remember(uiCoroutineScope) { uiCoroutineScope + Dispatchers.Default }
