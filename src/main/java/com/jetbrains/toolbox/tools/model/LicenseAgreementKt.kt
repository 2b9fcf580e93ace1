/*
 * Copies both fields of a feed-side license agreement into the tools-model type.
 */
@file:JvmName("LicenseAgreementKt")

package com.jetbrains.toolbox.tools.model

fun com.jetbrains.toolbox.feed.LicenseAgreement.toToolsType(): LicenseAgreement = LicenseAgreement(
    fullHtml = fullHtml,
    required = required,
)
