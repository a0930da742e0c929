// Stand-in for the IDE platform (host): write commands run their block directly.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

suspend fun <T> writeCommandAction(project: Project, commandName: String, action: () -> T): T = action()
