/*
 * Binds the enterprise implementations of credentials, hosting server URLs, encryption keys and
 * email, and provides an optional ConfigStore and SiteManager. The ConfigStore is built only when
 * wmx.configStorePath is set, and the SiteManager is derived from it, so the two are None
 * together. GlobalContextInitializer is bound as an eager singleton, so it runs at startup and
 * stores the injector in GlobalContext before code outside injection reads it.
 */
package esri.workflow.enterprise

import java.io.File

import com.esri.arcgis.discovery.admin.SiteManager
import com.esri.arcgis.discovery.admin.store.ConfigStore
import com.google.inject.{AbstractModule, Provides}
import esri.workflow.da.featureLayer.{CredentialProvider, HostingServerUrlProvider}
import esri.workflow.enterprise.da.featureLayer.{EnterpriseCredentialProvider, EnterpriseHostingServerUrlProvider}
import esri.workflow.enterprise.utils.security.EnterpriseEncryptionUtil
import esri.workflow.utils.inject.GlobalContext
import esri.workflow.utils.security.EncryptionUtil
import esri.workflow.utils.{EmailProvider, EnterpriseEmailProvider}
import javax.inject.{Inject, Singleton}
import play.api.Configuration
import play.api.inject.Injector

/**
 * Binds the enterprise implementations. The Config Store for ArcGIS and its site manager are there
 * when wmx.configStorePath names the config store folder.
 */
class EnterpriseModule extends AbstractModule {
  override def configure(): Unit = {
    bind(classOf[CredentialProvider]).to(classOf[EnterpriseCredentialProvider])
    bind(classOf[HostingServerUrlProvider]).to(classOf[EnterpriseHostingServerUrlProvider])
    bind(classOf[EncryptionUtil]).to(classOf[EnterpriseEncryptionUtil])
    bind(classOf[EmailProvider]).to(classOf[EnterpriseEmailProvider])
    bind(classOf[GlobalContextInitializer]).asEagerSingleton()
  }

  @Provides @Singleton
  def configStore(config: Configuration): Option[ConfigStore] =
    // An unset path gives None rather than failing startup, which is how the application runs
    // without a Config Store.
    config.getOptional[String]("wmx.configStorePath").map(path => new ConfigStore(new File(path)))

  @Provides @Singleton
  def siteManager(maybeConfigStore: Option[ConfigStore]): Option[SiteManager] = maybeConfigStore.map(new SiteManager(_))
}

/** Hands the application's injector to GlobalContext when the application starts */
class GlobalContextInitializer @Inject()(injector: Injector) {
  GlobalContext.injector = injector
}
