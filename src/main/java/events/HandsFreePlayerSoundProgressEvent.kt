/*
 * Pairs a sound URL with an Int progress; data class equality compares both fields.
 */
package events

data class HandsFreePlayerSoundProgressEvent(val url: String, val progress: Int)
