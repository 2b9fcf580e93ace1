package com.jetbrains.toolbox

/**
 * Indicates that no proxy is configured.
 */
object NotConfigured: ProxyResult(){
    
}
