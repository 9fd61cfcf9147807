package ru.talvomex.mmrs.profiles

/**
 * Forwards each invocation to activity.backCallback(), the same as ProductActivityFirstCallback.
 */
class ProductActivitySecondCallback(

    val activity: ProductActivity

) : () -> Unit {

    override fun invoke()
    {
        activity.backCallback()
    }

}
