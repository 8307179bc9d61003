/*
 * Field-less marker event; only its type carries meaning.
 */
package events

class HandsFreePlayerContinueEvent
