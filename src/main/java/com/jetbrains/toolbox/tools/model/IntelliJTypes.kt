package com.jetbrains.toolbox.tools.model

/** The IntelliJ settings of a tool as the data model keeps them. */
typealias IntelliJModel = com.jetbrains.toolbox.datamodel.IntelliJModel

/** Whether IntelliJ-based tools are running, as the IntelliJ integration watches them. */
typealias IntelliJStatusManager = com.jetbrains.toolbox.intellij.IntelliJStatusManager
