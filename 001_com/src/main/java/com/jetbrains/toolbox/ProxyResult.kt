package com.jetbrains.toolbox

/**
 * Denotes whether a proxy is configured and what its settings are.
 */
sealed class ProxyResult{
    
}
