// Stand-in for the IDE's C/C++ backend (host): the project model is always in sync.
package com.intellij.clion.radler.core.projectmodel

import com.intellij.openapi.project.Project

class RadProjectModelHost {
  suspend fun <T> withSyncedProject(action: suspend () -> T): T = action()

  companion object {
    suspend fun getInstanceAsync(project: Project) = RadProjectModelHost()
  }
}
