// Stand-in for the server host's site manager: it hands out the configuration store stand-in.
package com.esri.arcgis.discovery.admin

import com.esri.arcgis.discovery.admin.store.ConfigStore

class SiteManager(configStore: ConfigStore) {
  def getConfigStore: ConfigStore = configStore
}
