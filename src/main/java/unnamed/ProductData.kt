/*
 * Holds one product decoded from JSON, with optional discount, media and marketplace data and
 * three mutable fields. formatPrice builds a localized price string and relies on isDiscountActive
 * to choose between discounted and regular values. loadRecentNotification fills the notification
 * field once, by running a FreshProductFinder over fetched entities through a shared holder.
 * Equality and hashing use only productId.
 */
package unnamed

import android.os.Build
import android.util.Log
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.jvm.internal.Ref
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import app.profiles.JsonConfig
import app.profiles.PictureItem
import ru.talvomex.mmrs.getLocalizedString
import strings.StringUtils

/**
 * Only productId is required in the JSON. Every other property has a null default, so absent keys
 * decode without error.
 */
@Serializable
data class ProductData(
    @SerialName("id")
    val productId:         Int,
    @SerialName("company_id")
    val companyId:         Int?               = null,
    val name:              String?            = null,
    val price:             String?            = null,
    val currency:          String?            = null,
    @SerialName("is_price_from")
    val isPriceFrom:       Int?               = null,
    val discount:          Discount?          = null,
    val description:       String?            = null,
    val media:             List<PictureItem>? = null,
    val sort:              Int?               = null,
    //custom
    var neighborName:      String?                = null,
    var neighborPrice:     String?                = null,
    var notification:      NotificationEntity?    = null,
    //marketplaces
    val marketplace:       String?                = null,
    @SerialName("marketplace_link")
    val marketplaceLink:   String?                = null
){
    companion object {
        const val DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"

        /**
         * Returns null for null input and for any decode failure, logging the exception instead of
         * throwing it.
         */
        public fun fromJsonString(json: String?): ProductData?{
            if(json == null) return null
            try{
                return JsonConfig.json.decodeFromString<ProductData>(json)
            } catch(e: Exception){
                Log.e("CameraAR-json",  "ProductData.fromJsonString error\n$e")
            }
            return null
        }
    }

    fun formatPrice(): String {
        // Uses the discount price when one is present. Otherwise it uses the regular price, or an
        // empty string when that is null.
        var priceForFormat      = if(discount?.price == null) (price ?: "") else discount.price
        // The discount currency is used only when set. For example, discount price "90" with no
        // discount currency pairs with the regular currency.
        var currencyForFormat   = if(discount?.currency == null) (currency ?: "") else (discount.currency ?: "")

        // Outside the discount period the regular price and currency are shown
        if(!isDiscountActive()){
            priceForFormat      = price ?: ""
            currencyForFormat   = currency ?: ""
        }

        // Fills the localized template's placeholders. {from} gets the localized word only when
        // isPriceFrom is positive, and the currency is left out when there is no price.
        val p = getLocalizedString("price_layout")
            .replace("{from}",      if((isPriceFrom ?: 0) > 0) getLocalizedString("from") else "")
            .replace("{price}",     StringUtils.appendSuffix(".00", priceForFormat))
            .replace("{currency}",  if(priceForFormat.isEmpty()) "" else currencyForFormat)

        // Trims only spaces, which removes gaps that empty placeholders leave at either end.
        return p.trim(' ')
    }

    /**
     * Both the literal "default" and a missing value give NONE, while any other unrecognised
     * string gives OTHER.
     */
    fun getMarketplace(): Marketplace {
        return when(marketplace) {
            "wildberries"       -> Marketplace.WILDBERRIES
            "ozon"              -> Marketplace.OZON
            "megamarket"        -> Marketplace.MEGAMARKET
            "yandex-market"     -> Marketplace.YANDEX
            "default"           -> Marketplace.NONE
            null                -> Marketplace.NONE
            else                -> Marketplace.OTHER
        }
    }

    /**
     * Both bounds are parsed with DATE_FORMAT as local time. A malformed string throws from the
     * parser, since nothing here catches it.
     */
    fun isDiscountActive(): Boolean {
        // Having no discount at all falls through to the run block, which returns false.
        discount?.let {
            if (it.timeStart == null || it.timeEnd == null) return false
            val start = it.timeStart.let { startTime ->
                val dateFormat = DATE_FORMAT
                // Both branches keep the parsed date and time of day, in the local time zone.
                val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    LocalDateTime.parse(startTime, DateTimeFormatter.ofPattern(dateFormat))
                        .atZone(ZoneId.systemDefault())
                        .toInstant()
                        .toEpochMilli()
                } else {
                    // Below API 26 java.time is not available, so SimpleDateFormat with the
                    // default zone is used, and a null parse result becomes 0.
                    SimpleDateFormat(dateFormat).parse(startTime)?.time ?: 0L
                }
                format
            }
            val end = it.timeEnd.let { endTime ->
                val dateFormat = DATE_FORMAT
                val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    LocalDateTime.parse(endTime, DateTimeFormatter.ofPattern(dateFormat))
                        .atZone(ZoneId.systemDefault())
                        .toInstant()
                        .toEpochMilli()
                } else {
                    SimpleDateFormat(dateFormat).parse(endTime)?.time ?: 0L
                }
                format
            }

            // Equal or reversed bounds give false. Otherwise both ends are inclusive: with start
            // 1000 and end 2000, a current time of exactly 2000 counts as active.
            return start < end && LongRange(start, end).contains(System.currentTimeMillis())
        } ?: run { return false }
    }

    // Attaches the latest notification about this product from the last 24 hours, if none is set yet
    fun loadRecentNotification() {
        // Runs the lookup only while no notification is set, so one already attached is kept.
        if (notification == null) {
            val result = Ref.ObjectRef<NotificationEntity?>()
            // Uses a 24-hour freshness window; the finder stores its match in result.
            NotificationEntities.fetchEntities(FreshProductFinder(24.0, result, this))
            // Reads the holder right after fetchEntities returns, so a match arrives only if the
            // callback ran before then. If not, notification stays null and a later call tries
            // again.
            notification = result.element
        }
    }

    /**
     * Products with the same id are equal even when their names, prices or mutable fields differ,
     * which matches hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return when (other) {
            is ProductData -> this.productId == other.productId
            else -> false
        }
    }

    override fun hashCode(): Int {
        return productId
    }

    override fun toString() = "ProductData(id=$productId)"
}
