package ru.talvomex.mmrs.profiles

/**
 * Function object that forwards each invocation to activity.backCallback().
 */
class ProductActivityFirstCallback(

    val activity: ProductActivity

) : () -> Unit {

    override fun invoke() {
        activity.backCallback()
    }

}
