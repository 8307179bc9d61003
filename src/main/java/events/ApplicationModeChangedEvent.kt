/*
 * Records a switch between two ApplicationMode values, holding both the previous and the new one.
 */
package events

import com.telvobex.android.mon.webapp.lifecycle.ApplicationMode

data class ApplicationModeChangedEvent(val previousApplicationMode: ApplicationMode, val newApplicationMode: ApplicationMode)
