/*
 * Turns an exception into its localized message, empty when the message is null.
 */
package app.camera

val ExceptionMessageMapper: (Exception) -> String = {
    ee -> ee.localizedMessage?:""
}
