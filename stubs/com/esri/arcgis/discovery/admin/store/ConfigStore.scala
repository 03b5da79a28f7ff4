// Stand-in for the server host's configuration store library: a plain reader of a folder on this
// machine. The folder holds config-store.json (site and keystore passwords, token manager
// properties, security config), keystore.p12 (the store's keystore) and ssl.p12 (the SSL keystore).
package com.esri.arcgis.discovery.admin.store

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.esri.arcgis.discovery.admin.security.{SecurityConfig, TokenManagerConfig}
import org.json.JSONObject

class ConfigStore(folder: File) {

  private def settings = new JSONObject(new String(Files.readAllBytes(new File(folder, "config-store.json").toPath), StandardCharsets.UTF_8))

  def getSecurityConfig: SecurityConfig = new SecurityConfig(settings.getJSONObject("security"))

  def getTokenManagerConfig: TokenManagerConfig = new TokenManagerConfig(settings.getJSONObject("tokenManager"))

  def getSitePassword: String = settings.getString("sitePassword")

  def getKeyStorePassword: String = settings.getString("keystorePassword")

  def getKeyStoreFile: File = new File(folder, "keystore.p12")

  def getSSLKeyStoreFile: File = new File(folder, "ssl.p12")
}
