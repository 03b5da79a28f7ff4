// Stand-in for the server host's token manager configuration: the "tokenManager" object of the
// configuration store stand-in's config-store.json.
package com.esri.arcgis.discovery.admin.security

import org.json.JSONObject

class TokenManagerConfig(json: JSONObject) {
  /** The property's value, or null where it is absent */
  def getProperty(name: String): String = json.optString(name, null)
}
