/*
 * Converts install actions from the feed model into the tools model, one extension function per
 * type. An action maps its steps, and each step converts its progress, its commands and any
 * IntelliJ options through the functions below. Null IntelliJ options stay null.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.AdditionalInstallAction as FeedAdditionalInstallAction
import com.jetbrains.toolbox.feed.AdditionalInstallStep as FeedAdditionalInstallStep
import com.jetbrains.toolbox.feed.Command as FeedCommand
import com.jetbrains.toolbox.feed.DirectoryPath as FeedDirectoryPath
import com.jetbrains.toolbox.feed.IntelliJOptions as FeedIntelliJOptions
import com.jetbrains.toolbox.feed.Progress as FeedProgress

fun FeedAdditionalInstallAction.toToolsType(): AdditionalInstallAction =
    AdditionalInstallAction(steps.map(FeedAdditionalInstallStep::toToolsType))

/**
 * The result's additionalData is always an empty map, not read from the feed step.
 */
fun FeedAdditionalInstallStep.toToolsType(): AdditionalInstallStep =
    AdditionalInstallStep(
        id = id,
        enabled = enabled,
        progress = progress.toToolsType(),
        required = required,
        commands = commands.map(FeedCommand::toToolsType),
        intellijOptions = intellijOptions?.toToolsType(),
        additionalData = emptyMap(),
    )

fun FeedDirectoryPath.toToolsType(): DirectoryPath =
    DirectoryPath(name = name)

/**
 * vmoptions and properties always come out empty. Only the raw content, templated content and
 * environment variable name are copied.
 */
fun FeedIntelliJOptions.toToolsType(): IntelliJOptions =
    IntelliJOptions(
        vmoptions = emptyList(),
        properties = emptyList(),
        rawAdditionalVmoptionsContent = rawAdditionalVmoptionsContent,
        templatedAdditionalVmoptionsContent = templatedAdditionalVmoptionsContent,
        vmoptionsEnvironmentVariable = vmoptionsEnvironmentVariable,
    )

/**
 * A command's own IntelliJ options use the same conversion as a step's, so they also lose
 * vmoptions and properties.
 */
fun FeedCommand.toToolsType(): Command =
    Command(
        executable = executable,
        arguments = arguments,
        intellijOptions = intellijOptions?.toToolsType(),
        additionalEnvironmentVariables = additionalEnvironmentVariables,
    )

fun FeedProgress.toToolsType(): Progress =
    Progress(
        visible = visible,
        message = message,
    )
