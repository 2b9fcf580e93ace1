package com.jetbrains.toolbox.feed

/**
 * A configuration directory of an IntelliJ-based tool and how its recent projects are read. The feed model shares the class of the older data model.
 */
typealias IntelliJConfiguration = com.jetbrains.toolbox.datamodel.IntelliJConfiguration
