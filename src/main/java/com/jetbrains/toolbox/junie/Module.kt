/*
 * Registers Junie with Koin as three singletons: the descriptor, a TaggedApplication pairing its
 * tool id with CommandLineTool, and an available-tool source built from the descriptor and the
 * image cache. The last two look the descriptor up by TypeQualifier(JunieDescriptor::class), so
 * that qualifier must match the one used for the descriptor.
 */
package com.jetbrains.toolbox.junie

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.clitools.DescriptorAvailableToolSource
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.tools.CommandLineTool
import com.jetbrains.toolbox.tools.TaggedApplication
import com.jetbrains.toolbox.tools.cli.CommandLineToolDescriptor
import com.jetbrains.toolbox.tools.provider.AvailableToolSource
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val junieModule: Module = module {
  single<CommandLineToolDescriptor>(TypeQualifier(JunieDescriptor::class)) {
    JunieDescriptor(get<WellKnownPaths>(), get<Os>())
  }

  // The name joins the qualified names of CommandLineTool and JunieDescriptor with a slash, so
  // each tool kind and descriptor pair gets its own entry.
  single<TaggedApplication>(named("${CommandLineTool::class.qualifiedName}/${JunieDescriptor::class.qualifiedName}")) {
    TaggedApplication(get<CommandLineToolDescriptor>(TypeQualifier(JunieDescriptor::class)).toolId, CommandLineTool)
  }

  // The bind clause also exposes this source as an AvailableToolSource, besides its named
  // DescriptorAvailableToolSource type.
  single<DescriptorAvailableToolSource>(named("junie-source")) {
    DescriptorAvailableToolSource(get<CommandLineToolDescriptor>(qualifier = TypeQualifier(JunieDescriptor::class)), get<ImageCache>())
  } bind AvailableToolSource::class
}
