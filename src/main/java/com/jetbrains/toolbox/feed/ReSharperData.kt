package com.jetbrains.toolbox.feed

/**
 * The installer arguments the feed gives for a ReSharper-style tool. The feed model shares the class of the older data model.
 */
typealias ReSharperData = com.jetbrains.toolbox.datamodel.ReSharperData
