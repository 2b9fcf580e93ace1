/*
 * Adds a readable label to any plugin; for example, name Foo with id text bar gives "Foo: bar".
 */
@file:JvmName("ToolboxPluginKt")

package com.jetbrains.toolbox.platform.plugins

val ToolboxPlugin.readable: String
    get() = "$name: $xmlId"
