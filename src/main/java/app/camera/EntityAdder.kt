/*
 * Function object that casts its argument to NotificationEntities and appends a NotificationEntity
 * stamped with the current time, with category as entityId and tag as entity.
 */
package app.camera

import unnamed.NotificationEntities
import unnamed.NotificationEntity

class EntityAdder(
    private val id: Int,
    private val category: Int,
    private val tag: String
) : (Any) -> Any {

    override fun invoke(data: Any): Any {
        (data as NotificationEntities).items?.add(
            NotificationEntity(id).apply {
                timestamp = System.currentTimeMillis()
                entity = tag
                entityId = category
            }
        )
        return Unit
    }
}
