package unnamed

/**
 * Where a product is sold (ProductData.marketplace): a known marketplace, none, or another one.
 */
enum class Marketplace {
    WILDBERRIES,
    OZON,
    MEGAMARKET,
    YANDEX,
    NONE,
    OTHER
}
