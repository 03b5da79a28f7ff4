package esri.workflow.utils.inject

import play.api.inject.Injector

/** Reaches the running application's injector from code that the application does not create */
object GlobalContext {
  /** Set by the application's start (GlobalContextInitializer) */
  @volatile var injector: Injector = _
}
