/*
 * Suspend call that returns a package's upgrade information as a CloudBaseResponse.
 */
package com.bellavia.ring.data.network

interface AppUpgradeApi {
  suspend fun appUpgradeInfo(appPackage: String): CloudBaseResponse
}
