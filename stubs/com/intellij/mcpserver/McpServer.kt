// Stand-in for the IDE's MCP server plug-in (host): toolsets, tools and their filters, the call's
// coroutine context, activity reports (written to stderr) and expected failures.
package com.intellij.mcpserver

import com.intellij.mcpserver.impl.McpServerService
import com.intellij.openapi.project.Project
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

interface McpToolset

class McpToolDescriptor(val fullyQualifiedName: String)

class McpTool(val descriptor: McpToolDescriptor)

enum class McpToolInvocationMode { DIRECT }

interface McpToolFilterProvider {
  fun applyFilters(
    context: McpToolFilterContext,
    clientInfo: Implementation?,
    sessionOptions: McpServerService.McpSessionOptions?,
    invocationMode: McpToolInvocationMode,
  )

  fun getUpdates(
    clientInfo: Implementation?,
    scope: CoroutineScope,
    sessionOptions: McpServerService.McpSessionOptions?,
    invocationMode: McpToolInvocationMode,
  ): Flow<Unit>

  // The session's tools, each with its enabled state.
  class McpToolFilterContext(tools: List<McpTool>) {
    val enabled = tools.associateWith { true }.toMutableMap()

    fun updateState(isEnabled: Boolean, condition: (McpTool) -> Boolean) {
      enabled.replaceAll { tool, state -> if (condition(tool)) isEnabled else state }
    }
  }
}

class McpCallContext(val project: Project) : AbstractCoroutineContextElement(McpCallContext) {
  companion object Key : CoroutineContext.Key<McpCallContext>
}

fun CoroutineContext.getProject(): Project = get(McpCallContext)?.project ?: mcpFail("No project in the call's context")

val CoroutineContext.project: Project
  @JvmName("projectOf") get() = getProject()

fun reportToolActivity(context: CoroutineContext, message: String) = System.err.println(message)

@JvmName("reportActivity")
fun CoroutineContext.reportToolActivity(message: String) = reportToolActivity(this, message)

class McpExpectedError(message: String) : Exception(message)

fun mcpFail(message: String): Nothing = throw McpExpectedError(message)
