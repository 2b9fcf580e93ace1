/*
 * Exposes the process entry point and service setup as plain static methods. Each one forwards its
 * arguments unchanged to one of two Kotlin facade classes and returns that class's result. main
 * goes to the process entry code, while service creation, Skiko configuration and the
 * last-started-version check go to the services code.
 */
package com.jetbrains.toolbox.entry;

import com.jetbrains.toolbox.CommandLine;
import com.jetbrains.toolbox.settings.SettingsManager;
import com.jetbrains.toolbox.settings.StorageManager;

import org.jetbrains.annotations.NotNull;

// Facade over the process entry and services parts
public final class ToolboxApp {
    public static final void main(@NotNull String[] args) {
        ToolboxApp__Toolbox_process_entryKt.main(args);
    }

    @NotNull
    public static final AppNativeApi createToolboxServices(@NotNull CommandLine commandLine,
            boolean inDebugWithoutLauncher) {
        return ToolboxApp__Toolbox_servicesKt.createToolboxServices(commandLine, inDebugWithoutLauncher);
    }

    /**
     * Forwards mask and marker untouched. Under Kotlin's default-argument convention, the set bits
     * in mask select which parameters take their defaults.
     */
    public static AppNativeApi createToolboxServices$default(CommandLine commandLine, boolean inDebugWithoutLauncher,
            int mask, Object marker) {
        return ToolboxApp__Toolbox_servicesKt.createToolboxServices$default(commandLine, inDebugWithoutLauncher, mask,
                marker);
    }

    public static final void configureSkiko(@NotNull CommandLine commandLine, @NotNull SettingsManager settingsManager) {
        ToolboxApp__Toolbox_servicesKt.configureSkiko(commandLine, settingsManager);
    }

    public static final void checkLastStartedVersion(@NotNull StorageManager storageManager) {
        ToolboxApp__Toolbox_servicesKt.checkLastStartedVersion(storageManager);
    }
}
