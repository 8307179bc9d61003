/*
 * Holds a user UUID; not a data class, so equality is by reference.
 */
package events

class CelaNonExistingCodeEvent(val userUuid: String) {

    override fun toString(): String {
        return "CelaNonExistingCodeEvent{" +
                "userUuid=" + userUuid +
                '}'
    }
}
