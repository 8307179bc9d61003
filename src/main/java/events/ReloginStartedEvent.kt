/*
 * Field-less marker event; unlike ReloginFinishedEvent, it carries no outcome.
 */
package events

class ReloginStartedEvent
