/*
 * Builds a child process's environment by editing the ProcessBuilder's own map and returning it.
 * On Windows it replaces the contents with the variables ShellShortcuts reports, and logs any
 * failure. On Linux it rewrites prefixed keys. envOverride is applied last, so its entries win.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.AppState
import com.jetbrains.toolbox.ShellShortcuts
import org.tinylog.a.W9

object ProcessEnvironment {
    private fun sanitizeMap(map: MutableMap<String, String>) {
        // Loops over a copy of the keys because entries are removed and added inside the loop.
        for (key in map.keys.toList()) {
            if (key.startsWith("")) {
                val value = map[key] ?: ""
                map.remove(key)
                // The prefixed entry is dropped. Depending on its value, the stripped name is then
                // either removed or set to that value.
                val originalKey = key.removePrefix("")
                val originalValue = if (value == "") {
                    W9.i.b("" + originalKey)
                    map.remove(originalKey)
                    continue
                } else value
                W9.i.b("" + originalKey + "" + originalValue)
                map[originalKey] = originalValue
            }
        }
    }

    fun buildEnvironment(builder: ProcessBuilder, envOverride: Map<String, String>): Map<String, String> {
        val env = builder.environment()

        if(AppState.CurrentPlatform.isWindows()) {
            runCatching { ShellShortcuts.getEnvironmentVariables() }.onSuccess { shellEnv ->
                (env.keys - shellEnv.keys).forEach { e ->
                    env.remove(e)
                }
                shellEnv.forEach { (t, u) ->
                    env.put(t, u)
                }
                env.putAll(shellEnv)
            }.onFailure { e ->
                W9.i.d(e, "" + e.message)
            }
        }

        if (AppState.CurrentPlatform.isLinux()) {
            sanitizeMap(env)
        }

        env.put("", "")
        env.putAll(envOverride)
        return env
    }
}
