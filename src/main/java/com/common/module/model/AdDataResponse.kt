/*
 * Holds the optional promoted-app fields, any of which may be null. SplashActivity stores a null
 * isStatusChanged as false.
 */
package com.common.module.model

/**
 * The ad data the server returns for the app key; stored as JSON in the ad data file.
 */
class AdDataResponse(
    val isStatusChanged: Boolean? = null,
    val changeStatus: ChangeStatus? = null
) {
    class ChangeStatus(
        val playStoreUrl: String? = null,
        val appLogo: String? = null,
        val description: String? = null,
        val buttonText: String? = null
    )
}
