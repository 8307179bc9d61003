package events

/**
 * Posted when the hands-free player finishes the sound at url.
 */
data class HandsFreePlayerSoundFinishedEvent(val url: String)
