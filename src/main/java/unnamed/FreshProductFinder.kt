/*
 * Scans notification entities, newest first, for the first one about this product whose age is
 * under the given number of hours. It writes that entity, or null if none matches, into the shared
 * result holder.
 */
package unnamed

import kotlin.jvm.internal.Ref

class FreshProductFinder(
    private val hours: Double,
    private val result: Ref.ObjectRef<NotificationEntity?>,
    private val product: ProductData
) : (NotificationEntities) -> Unit {
    override fun invoke(notificationEntities: NotificationEntities) {
        val now = System.currentTimeMillis()
        // Converts the window from hours to milliseconds. For example, 24.0 hours becomes
        // 86,400,000 ms.
        val frameMs = hours.times(60).times(60).times(1000).toLong()
        val sortedNotifications = notificationEntities.items?.sortedWith(TimestampComparator<NotificationEntity>())
        val value = sortedNotifications?.firstOrNull { notification ->
            notification.entity == "product" &&
            notification.entityId == product.productId &&
            (now - (notification.timestamp ?: 0)) < frameMs
        }
        result.element = value
    }
}
