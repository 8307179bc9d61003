/*
 * Stand-in for com.yariksoffice.lingver.Lingver, an in-app language library that no registry here
 * serves. It does the same work: keeps the chosen language in the app's SharedPreferences and
 * applies it as the default locale, to the application's resources, to the context it is set from
 * and to every activity created afterwards.
 */
package com.yariksoffice.lingver

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import java.util.Locale

class Lingver private constructor(private val application: Application) {

    private val preferences = application.getSharedPreferences("lingver", Context.MODE_PRIVATE)

    /** The chosen locale; until one is chosen, the system's. */
    fun getLocale(): Locale =
        if (preferences.contains(LANGUAGE)) Locale(preferences.getString(LANGUAGE, "")!!, preferences.getString(COUNTRY, "")!!)
        else Locale.getDefault()

    fun setLocale(context: Context, language: String, country: String = "") {
        preferences.edit().putString(LANGUAGE, language).putString(COUNTRY, country).apply()
        apply(context)
    }

    private fun apply(context: Context) {
        val locale = getLocale()
        Locale.setDefault(locale)
        for (resources in setOf(application.resources, context.resources)) {
            val configuration = Configuration(resources.configuration)
            configuration.setLocale(locale)
            @Suppress("DEPRECATION")
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
    }

    companion object {
        private const val LANGUAGE = "language"
        private const val COUNTRY = "country"

        private var instance: Lingver? = null

        fun getInstance(): Lingver = instance ?: throw IllegalStateException("Lingver.init was not called")

        /** Applies the stored language; with none stored, defaultLanguage unless the system's locale has it. */
        fun init(application: Application, defaultLanguage: String): Lingver {
            val lingver = Lingver(application)
            instance = lingver
            if (lingver.preferences.contains(LANGUAGE)) lingver.apply(application)
            else if (Locale.getDefault().language != defaultLanguage) lingver.setLocale(application, defaultLanguage)
            application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = lingver.apply(activity)
                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityResumed(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            })
            return lingver
        }
    }
}
