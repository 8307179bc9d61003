/*
 * One entry of the app version JSON; Gson fills each field from the same-named key.
 */
package com.telvobex.android.mon.webapp.update

data class AppVersionInfo(
    val uuid: String,
    val platform: String,
    val app_id: String,
    val version: List<String>,
    val show_frequency_level: ShowFrequencyLevel,
    val show_store_button: Boolean,
    val message_header: String,
    val message_body: String,
    val store_url: String
)
