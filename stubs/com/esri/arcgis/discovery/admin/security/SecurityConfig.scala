// Stand-in for the server host's security configuration: the "security" object of the
// configuration store stand-in's config-store.json.
package com.esri.arcgis.discovery.admin.security

import org.json.JSONObject

class SecurityConfig(json: JSONObject) {
  def getPortalProperties: JSONObject = json.optJSONObject("portalProperties", new JSONObject())

  def isHstsEnabled: Boolean = json.optBoolean("hstsEnabled")
}
