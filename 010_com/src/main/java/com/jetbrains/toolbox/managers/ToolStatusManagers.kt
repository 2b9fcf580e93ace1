package com.jetbrains.toolbox.managers

/** The status managers under the names the managers' modules use for them. */
typealias LocalToolStatusManager = com.jetbrains.toolbox.tools.LocalToolStatusManager

typealias NoOpToolStatusManager = com.jetbrains.toolbox.tools.NoOpToolStatusManager
