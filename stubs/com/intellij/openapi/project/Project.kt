// Stand-in for the IDE platform (host): a project opened on a directory, with its services and message bus.
package com.intellij.openapi.project

import com.intellij.util.messages.MessageBus

class Project(val basePath: String) {
  val messageBus = MessageBus()
  private val services = HashMap<Class<*>, Any>()

  // Project services are created on first use, each with the project as its constructor argument.
  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    serviceClass.cast(services.getOrPut(serviceClass) { serviceClass.getConstructor(Project::class.java).newInstance(this) })
  }
}

suspend fun waitForSmartMode(project: Project) {}
