/*
 * Reports the outcome through one Boolean flag; not a data class, so equality is by reference.
 */
package events

class ReloginFinishedEvent(val successful: Boolean)
