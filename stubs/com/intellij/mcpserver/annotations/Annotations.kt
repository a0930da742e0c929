// Stand-in for the IDE's MCP server plug-in (host): tool annotations.
package com.intellij.mcpserver.annotations

annotation class McpTool(val name: String = "")
annotation class McpDescription(val description: String)
