// Stand-in for the IDE's MCP server plug-in (host): project paths.
package com.intellij.mcpserver.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

val Project.projectDirectory: Path get() = Path.of(basePath)

fun relativizeIfPossible(projectDir: Path, file: VirtualFile): String {
  val path = Path.of(file.path)
  return if (path.startsWith(projectDir)) projectDir.relativize(path).joinToString("/") else file.path
}
