package com.jetbrains.toolbox

/**
 * Marker interface that declares no members.
 */
interface ProviderViewManager
