package com.jetbrains.toolbox

/**
 * Launch details: trace flag, start type and the arguments passed at start.
 */
interface ApplicationStartInfo {
    val isTrace: Boolean
    val type: ApplicationStartType
    val arguments: Array<String>
}
