/*
 * Stateless singleton case of CustomizationResult; its toString is its name.
 */
package com.jetbrains.toolbox.network

data object ContinueProcessing : CustomizationResult
