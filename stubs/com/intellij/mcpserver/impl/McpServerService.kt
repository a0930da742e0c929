// Stand-in for the IDE's MCP server plug-in (host): session options.
package com.intellij.mcpserver.impl

class McpServerService {
  class McpSessionOptions
}
