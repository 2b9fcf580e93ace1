/*
 * Shows a loading screen until a suspend initializer yields the composable to display, then swaps
 * to it. The initializer starts once, off the UI thread. A result ready within 50 ms appears on
 * the first frame. Otherwise a launched effect awaits it and writes it into state, which triggers
 * recomposition.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.plus
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun WithLoadingScreen(
    loadingScreen: @Composable () -> Unit,
    realViewInitializer: suspend () -> @Composable () -> Unit,
) {
    val blockingTimeout = 50.milliseconds
    val uiCoroutineScope = rememberCoroutineScope()
    // Adding Dispatchers.Default keeps the composition scope's job, so the initializer is
    // cancelled when this composable leaves composition.
    val computationScope = remember { uiCoroutineScope + Dispatchers.Default }
    val realViewResult = remember {
        computationScope.async {
            realViewInitializer()
        }
    }
    // Briefly wait for the real view so a fast initializer skips the loading screen
    val fastResult = remember {
        runBlocking {
            withTimeoutOrNull(blockingTimeout) {
                realViewResult.await()
            }
        }
    }

    val resultState = remember { mutableStateOf(fastResult) }

    LaunchedEffect(Unit) {
        // Skips awaiting again when the fast path already filled the state.
        if (resultState.value == null) {
            resultState.value = realViewResult.await()
        }
    }

    when (val result = resultState.value) {
        null -> {
            loadingScreen()
        }

        else -> {
            result.invoke()
        }
    }
}
