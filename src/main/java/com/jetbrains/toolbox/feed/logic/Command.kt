package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.feed.Command

/** The command's arguments with every key of [mappings] replaced by its value. */
fun Command.getArguments(mappings: Map<String, String>): List<String> = arguments.map {
  var newArgument = it
  mappings.forEach { entry -> newArgument = newArgument.replace(entry.key, entry.value) }
  newArgument
}
