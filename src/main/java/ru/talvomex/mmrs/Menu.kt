/*
 * Lists four menu entries, and their declaration order fixes each entry's ordinal and the order of
 * values().
 */
package ru.talvomex.mmrs

enum class Menu {
    GALLERY, CAMERA, CONTACTS
    , REQUEST
}
