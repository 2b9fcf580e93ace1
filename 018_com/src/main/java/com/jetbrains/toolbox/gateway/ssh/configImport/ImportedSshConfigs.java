/*
 * Immutable record grouping SSH configurations imported from one source with a display label and a
 * header action.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport;

import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription;

import java.util.List;

public record ImportedSshConfigs(
        String source,
        String sourceLabel,
        List<ImportedSshConfig> configs,
        RunnableActionDescription headerAction
) {
}
