/*
 * Error signals a composite screen hands to its plugins: set or clear.
 */
package com.telvobex.android.mon.webapp.ui.activities.composite

enum class CompositeActivityError {
    SET, CLEAR
}
