/*
 * Lists easing curves as enum constants, one per curve family and direction (in, out, in-out); no
 * curve math is defined here.
 */
package ru.talvomex.mmrs.animations

enum class Ease {
    /**
     * Declaration order sets each ordinal and the order of values().
     */
    LINEAR,
    SIN_IN,
    SIN_OUT,
    SIN_IN_OUT,
    QUAD_IN,
    QUAD_OUT,
    QUAD_IN_OUT,
    CUBIC_IN,
    CUBIC_OUT,
    CUBIC_IN_OUT,
    QUART_IN,
    QUART_OUT,
    QUART_IN_OUT,
    QUINT_IN,
    QUINT_OUT,
    QUINT_IN_OUT,
    EXP_IN,
    EXP_OUT,
    EXP_IN_OUT,
    CIRC_IN,
    CIRC_OUT,
    CIRC_IN_OUT,
    BACK_IN,
    BACK_OUT,
    BACK_IN_OUT,
    ELASTIC_IN,
    ELASTIC_OUT,
    ELASTIC_IN_OUT,
    BOUNCE_IN,
    BOUNCE_OUT,
    BOUNCE_IN_OUT
}
