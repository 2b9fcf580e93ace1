package com.jetbrains.toolbox

private object RegexValueExtractor: (MatchResult) -> String {
  override fun invoke(mr: MatchResult): String = FileCopier.resolveEnv(mr.groupValues[1], mr.value)
}
