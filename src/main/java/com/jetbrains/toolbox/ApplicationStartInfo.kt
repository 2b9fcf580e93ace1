package com.jetbrains.toolbox

/**
 * Launch details: trace and debug flags, start type and the arguments passed at start.
 */
interface ApplicationStartInfo {
    val isTrace: Boolean
    val isDebug: Boolean
    val type: ApplicationStartType
    val arguments: Array<String>
}
