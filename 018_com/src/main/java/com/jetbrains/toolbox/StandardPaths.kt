package com.jetbrains.toolbox

/**
 * The program's own well-known paths (its data under "Toolbox").
 */
object StandardPaths : StandardPathsBase("Toolbox")
