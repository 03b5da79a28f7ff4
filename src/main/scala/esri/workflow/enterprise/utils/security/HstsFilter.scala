/*
 * Adds a Strict-Transport-Security header to responses when the config store's security settings
 * enable HSTS, and builds the app filter chain from the CORS filter and this filter.
 */
package esri.workflow.enterprise.utils.security

import javax.inject.Inject

import akka.stream.Materializer
import com.esri.arcgis.discovery.admin.store.ConfigStore
import play.api.http.HeaderNames
import play.api.mvc.{Filter, RequestHeader, Result}
import play.filters.cors.CORSFilter
import play.api.http.DefaultHttpFilters

import scala.concurrent.{ExecutionContext, Future}

/**
  * Inserts HTTP Strict-Transport-Security (HSTS) header into the response.
  */
class HstsFilter @Inject()(implicit val mat: Materializer, maybeConfigStore: Option[ConfigStore], ec: ExecutionContext) extends Filter {

  /**
   * Read once per filter instance; with no config store present this is false, so no header is
   * ever added.
   */
  private val getHstsSetting: Boolean =
    maybeConfigStore.exists { configStore =>
      configStore.getSecurityConfig.isHstsEnabled
    }

  override def apply(nextFilter: (RequestHeader) => Future[Result])
           (rh: RequestHeader): Future[Result] = {

    if (getHstsSetting) {
      nextFilter(rh).map { result =>
        // 31536000 seconds is 365 days; the header is added after downstream filters and the
        // action complete.
        result.withHeaders(HeaderNames.STRICT_TRANSPORT_SECURITY -> "max-age=31536000")
      }
    } else {
      nextFilter(rh)
    }
  }
}

/**
 * Filters run in the order given, so CORS handling wraps the HSTS filter.
 */
class EnterpriseFilters @Inject()(corsFilter: CORSFilter, hstsFilter: HstsFilter) extends DefaultHttpFilters(corsFilter, hstsFilter)
