package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Useful shell for states, that render 2 screens in fixed order:
 * - real view if [realViewInitializer] completes within a short blocking timeout
 * - [loadingScreen] before [realViewInitializer]'s completion
 */
@Composable
fun WithLoadingScreen(
    loadingScreen: @Composable () -> Unit,
    realViewInitializer: suspend () -> @Composable () -> Unit,
) {
    val blockingTimeout = 50.milliseconds

    val computationScope = rememberComputationScope()
    // Remembered so the initializer starts once for this composition, not on every recomposition.
    val realViewResult = remember {
        computationScope.async {
            realViewInitializer()
        }
    }
    // Block briefly so a quickly available view is shown without flashing the loading screen
    val fastResult: (@Composable () -> Unit)? = remember {
        // Blocks composition for at most blockingTimeout; on timeout this is null and the loading
        // screen shows first.
        runBlocking {
            withTimeoutOrNull(blockingTimeout) {
                realViewResult.await()
            }
        }
    }

    val resultState = remember { mutableStateOf(fastResult) }
    LaunchedEffect(Unit) {
        // Awaits only when the fast path missed, reusing the same deferred so the initializer
        // never runs twice.
        if (resultState.value == null) {
            resultState.value = realViewResult.await()
        }
    }

    val result = resultState.value
    if (result == null) {
        loadingScreen()
    } else {
        result()
    }
}
