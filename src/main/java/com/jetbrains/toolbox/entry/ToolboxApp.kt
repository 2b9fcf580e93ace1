@file:JvmName("ToolboxApp")
@file:JvmMultifileClass

package com.jetbrains.toolbox.entry
