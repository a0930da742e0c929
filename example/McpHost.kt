// The host's part, standing in for the IDE's MCP server: it reads META-INF/plugin.xml, creates the
// registered classes, opens the project stand-in on a directory and makes one call in the coroutine
// context that carries that project.
package example

import com.intellij.clion.mcp.nova.CLionAnalysisToolset
import com.intellij.clion.mcp.nova.CLionFormattingToolset
import com.intellij.mcpserver.McpCallContext
import com.intellij.mcpserver.McpExpectedError
import com.intellij.mcpserver.McpTool
import com.intellij.mcpserver.McpToolDescriptor
import com.intellij.mcpserver.McpToolFilterProvider
import com.intellij.mcpserver.McpToolInvocationMode
import com.intellij.mcpserver.toolsets.general.SymbolSearchEngine
import com.intellij.openapi.project.Project
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Element

// Creates each class that plugin.xml registers under the given extension tag.
fun registered(tag: String): List<Any> {
  val pluginXml = object {}.javaClass.getResourceAsStream("/META-INF/plugin.xml")
  val extensions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pluginXml).getElementsByTagName(tag)
  return (0 until extensions.length).map {
    Class.forName((extensions.item(it) as Element).getAttribute("implementation")).getConstructor().newInstance()
  }
}

fun openProject(dir: String) = Project(Path.of(dir).toAbsolutePath().normalize().toString())

// Runs a call in the coroutine context that carries the project, as the MCP server does.
fun <T> callInProject(project: Project, call: suspend () -> T) = runBlocking(McpCallContext(project)) { call() }

// Each tool's enabled state once every registered filter provider has run.
fun filterTools(fullyQualifiedNames: List<String>): Map<String, Boolean> {
  val context = McpToolFilterProvider.McpToolFilterContext(fullyQualifiedNames.map { McpTool(McpToolDescriptor(it)) })
  for (provider in registered("mcpToolFilterProvider").map { it as McpToolFilterProvider }) {
    provider.applyFilters(context, null, null, McpToolInvocationMode.DIRECT)
  }
  return context.enabled.mapKeys { it.key.descriptor.fullyQualifiedName }
}

fun main(args: Array<String>) {
  val usage = "Usage: PROJECT_DIR get_file_problems PATH [ERRORS_ONLY] [TIMEOUT_MS]\n" +
    "       PROJECT_DIR reformat_file PATH... [--lines START END]\n" +
    "       PROJECT_DIR search_symbols QUERY [LIMIT] [PATH...]\n" +
    "       PROJECT_DIR filter TOOL_FQN..."
  if (args.size < 3) {
    System.err.println(usage)
    exitProcess(2)
  }
  val rest = args.drop(2)
  val toolsets = registered("mcpToolset")
  val result = try {
    callInProject(openProject(args[0])) {
      when (args[1]) {
        "get_file_problems" -> toolsets.filterIsInstance<CLionAnalysisToolset>().single()
          .get_file_problems(rest[0], rest.getOrNull(1)?.toBooleanStrict() ?: true, rest.getOrNull(2)?.toInt() ?: 60_000)
        "reformat_file" -> {
          val lines = rest.indexOf("--lines").takeIf { it >= 0 }
          toolsets.filterIsInstance<CLionFormattingToolset>().single()
            .reformat_file(rest.take(lines ?: rest.size), lines?.let { rest[it + 1].toInt() }, lines?.let { rest[it + 2].toInt() })
        }
        "search_symbols" -> {
          val limit = rest.getOrNull(1)?.toIntOrNull()
          (registered("symbolSearchEngine").single() as SymbolSearchEngine)
            .searchSymbols(rest[0], rest.drop(if (limit == null) 1 else 2).ifEmpty { null }, false, limit ?: 50)
        }
        "filter" -> filterTools(rest).entries.joinToString("\n") { "${it.key} ${if (it.value) "enabled" else "disabled"}" }
        else -> {
          System.err.println(usage)
          exitProcess(2)
        }
      }
    }
  }
  catch (e: McpExpectedError) {
    System.err.println(e.message)
    exitProcess(1)
  }
  println(result)
}
