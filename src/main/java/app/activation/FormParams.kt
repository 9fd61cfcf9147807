package app.activation

/**
 * Form fields of a multipart POST (postMultipart): each item is sent as a part named [Item.name].
 * The upload's status poll sends the order id alone.
 */
class FormParams(val items: List<Item>) {
    class Item(val value: String, val name: String = "id")
}
