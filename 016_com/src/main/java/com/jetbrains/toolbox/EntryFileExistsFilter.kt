/*
 * Keeps a map entry only when its key, read as a file path, names an existing file or directory.
 */
package com.jetbrains.toolbox

import com.lib.json.tree.ConfigNode

import java.io.File

private object EntryFileExistsFilter : (Map.Entry<String, ConfigNode>) -> Boolean {

    override fun invoke(entry: Map.Entry<String, ConfigNode>) = entry.keyFileExists

    private val Map.Entry<String, ConfigNode>.keyFileExists get() = File(key).exists()
}
