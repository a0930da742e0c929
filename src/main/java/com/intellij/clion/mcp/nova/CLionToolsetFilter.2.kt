package com.intellij.clion.mcp.nova

/**
 * Entries name either a whole toolset class or one tool within it.
 */
val DISABLED_TOOLSET_FQN_PREFIXES = listOf(
  "com.intellij.mcpserver.toolsets.general.AnalysisToolset",
  "com.intellij.mcpserver.toolsets.general.FormattingToolset",
  "com.intellij.mcpserver.toolsets.general.CodeInsightToolset.get_symbol_info",
  "com.intellij.mcpserver.toolsets.general.RefactoringToolset.rename_refactoring",
)
