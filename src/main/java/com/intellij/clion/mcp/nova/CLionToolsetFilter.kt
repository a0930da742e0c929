/*
 * Disables, for every client and session, each MCP tool whose fully qualified descriptor name
 * starts with one of the listed prefixes. getUpdates returns an empty flow, so the filter never
 * signals a change and the disabled set stays fixed.
 */
package com.intellij.clion.mcp.nova

import com.intellij.mcpserver.McpTool
import com.intellij.mcpserver.McpToolFilterProvider
import com.intellij.mcpserver.McpToolInvocationMode
import com.intellij.mcpserver.impl.McpServerService
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Matching is by string prefix, so an entry naming a toolset class disables all of its tools,
 * while an entry ending in a tool name disables only that tool.
 */
val DISABLED_TOOLSET_FQN_PREFIXES = listOf(
  "com.intellij.mcpserver.toolsets.general.AnalysisToolset",
  "com.intellij.mcpserver.toolsets.general.FormattingToolset",
  "com.intellij.mcpserver.toolsets.general.CodeInsightToolset.get_symbol_info",
  "com.intellij.mcpserver.toolsets.general.RefactoringToolset.rename_refactoring",
)

class CLionToolsetFilter : McpToolFilterProvider {

  override fun applyFilters(
    context: McpToolFilterProvider.McpToolFilterContext,
    clientInfo: Implementation?,
    sessionOptions: McpServerService.McpSessionOptions?,
    invocationMode: McpToolInvocationMode,
  ) {
    context.updateState(
      isEnabled = false,
      condition = { tool -> hasDisabledPrefix(tool) },
    )
  }

  override fun getUpdates(
    clientInfo: Implementation?,
    scope: CoroutineScope,
    sessionOptions: McpServerService.McpSessionOptions?,
    invocationMode: McpToolInvocationMode,
  ): Flow<Unit> = emptyFlow()

  private fun hasDisabledPrefix(tool: McpTool): Boolean {
    val fqn = tool.descriptor.fullyQualifiedName
    return DISABLED_TOOLSET_FQN_PREFIXES.any { fqn.startsWith(it) }
  }
}
