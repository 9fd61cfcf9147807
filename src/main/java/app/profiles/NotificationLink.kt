/*
 * Serializable link holding a type and an id; equality, hash code and text form use only type, so
 * links with equal types but different ids compare equal.
 */
package app.profiles

import kotlinx.serialization.Serializable

@Serializable
class NotificationLink {

    var type: String? = null

    var id: Int? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NotificationLink) return false

        if (type != other.type) return false

        return true
    }

    override fun hashCode(): Int = (type?.hashCode() ?: 0)

    override fun toString(): String = "NotificationLink(type=$type)"
}
