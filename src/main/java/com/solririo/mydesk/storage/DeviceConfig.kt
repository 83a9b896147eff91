/*
 * The paired server and device name, kept in SharedPreferences; load gives null until a pairing is
 * saved.
 */
package com.solririo.mydesk.storage

import android.content.Context

data class DeviceConfig(val backendUrl: String, val deviceName: String) {
    fun save(context: Context) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a load straight after this sees the new pairing.
        preferences(context).edit().putString(BACKEND_URL, backendUrl).putString(DEVICE_NAME, deviceName).apply()
    }

    companion object {
        private const val BACKEND_URL = "backend_url"
        private const val DEVICE_NAME = "device_name"

        /**
         * Both keys must be present. A missing one returns null from inside the constructor call,
         * so a half-written pairing reads as unpaired.
         */
        fun load(context: Context): DeviceConfig? {
            val preferences = preferences(context)
            return DeviceConfig(
                preferences.getString(BACKEND_URL, null) ?: return null,
                preferences.getString(DEVICE_NAME, null) ?: return null
            )
        }

        private fun preferences(context: Context) = context.getSharedPreferences("device_config", Context.MODE_PRIVATE)
    }
}
