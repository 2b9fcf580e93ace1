/*
 * Sealed, so a when over its implementations can be exhaustive.
 */
package com.jetbrains.toolbox.network

sealed interface CustomizationResult
