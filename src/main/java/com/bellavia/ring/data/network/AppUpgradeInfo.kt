/*
 * Immutable holder for app upgrade details, compared and copied by field value.
 */
package com.bellavia.ring.data.network

data class AppUpgradeInfo(
    val appVersion: String,
    val downloadUrl: String,
    val updateContent: String,
    val forceUpdate: Boolean,
    val title: String,
)
