/*
 * Checks the enterprise credential provider and hosting server URL provider through the injector.
 * It runs once with a config store whose portal properties hold a trust key, a secret key and a
 * private hosting server URL, and once with only the wmx configuration. The values from the two
 * sources differ (store- against conf-), so each assertion shows which source won: the portal
 * properties when a store is given, otherwise the configuration.
 */
package esri.workflow.enterprise.da.featureLayer

import esri.workflow.TestSupport._
import esri.workflow.da.featureLayer.{CredentialProvider, HostingServerUrlProvider}
import esri.workflow.exceptions.WorkflowDataStoreException
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Future
import scala.util.Try

class ProvidersTest {

  private val portalProperties = Map("webgisServerTrustKey" -> "store-trust", "portalSecretKey" -> "store-secret",
    "privateHostingServerUrl" -> "https://store.example.com/server")
  private val configuration = Seq("wmx.webgisServerTrustKey" -> "conf-trust", "wmx.portalSecretKey" -> "conf-secret",
    "wmx.hostingServer" -> "https://conf.example.com/server")
  /**
   * The config store path is put in front of the same configuration, so both sources are present
   * and the store must take precedence.
   */
  private def withStore = ("wmx.configStorePath" -> configStore(portalProperties = portalProperties).getPath) +: configuration

  @Test def authHeadersCarryServerTokenAndTrustKey(): Unit = {
    withApp(withStore: _*) { app =>
      val provider = app.injector.instanceOf[CredentialProvider]
      assertEquals(Seq("X-Esri-Authorization" -> "Bearer server-t1", "webgisServerTrustKey" -> "store-trust"),
        await(provider.getAuthHeaders(Some("t1"), token => Future.successful(s"server-$token"))))
      // A failing server token generator must fail the headers future with its own exception, not
      // a wrapped one.
      assertEquals("refused", Try(await(provider.getAuthHeaders(Some("t1"), _ => Future.failed(new Exception("refused"))))).failed.get.getMessage)
    }
    withApp(configuration: _*) { app =>
      assertEquals(Seq("webgisServerTrustKey" -> "conf-trust"),
        await(app.injector.instanceOf[CredentialProvider].getAuthHeaders(None, _ => Future.failed(new Exception("not called")))))
    }
  }

  @Test def tokenExchangeHeadersCarryPortalSecretKeyAndTrustKey(): Unit =
    for ((settings, secret, trust) <- Seq((withStore, "store-secret", "store-trust"), (configuration, "conf-secret", "conf-trust")))
      withApp(settings: _*) { app =>
        val provider = app.injector.instanceOf[CredentialProvider]
        assertEquals(Seq("serverKey" -> secret, "webgisServerTrustKey" -> trust), provider.getTokenExchangeHeaders(Some("t1")))
        assertEquals(secret, provider.getPortalSecretKey)
      }

  @Test def hostingServerUrlsFromPortalPropertiesElseConfiguration(): Unit =
    for ((settings, url) <- Seq((withStore, "https://store.example.com/server"), (configuration, "https://conf.example.com/server")))
      withApp(settings: _*) { app =>
        val provider = app.injector.instanceOf[HostingServerUrlProvider]
        assertEquals(url, await(provider.getHostingServerBaseUrl(None, None)))
        assertEquals(s"$url/admin", await(provider.getHostingServerAdminBaseUrl(None, None)))
      }

  @Test def hostingServerUrlWithoutAnySourceIsRefused(): Unit =
    // Both a store without portal properties and a run with no settings at all leave no hosting
    // server URL.
    for (settings <- Seq(Seq("wmx.configStorePath" -> configStore().getPath), Nil))
      withApp(settings: _*) { app =>
        val provider = app.injector.instanceOf[HostingServerUrlProvider]
        // The Try wraps the call itself, not an await, so the refusal must be thrown before any
        // Future is returned.
        assertTrue(Try(provider.getHostingServerBaseUrl(None, None)).failed.get.isInstanceOf[WorkflowDataStoreException])
      }
}
