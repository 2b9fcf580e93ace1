package com.jetbrains.toolbox

/**
 * Indicates that the proxy should be disabled.
 */
object Disabled: ProxyResult(){
    
}
