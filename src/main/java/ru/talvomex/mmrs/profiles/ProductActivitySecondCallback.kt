package ru.talvomex.mmrs.profiles

/**
 * Forwards each invocation to activity.backCallback.handleOnBackPressed(), the same as ProductActivityFirstCallback.
 */
class ProductActivitySecondCallback(

    val activity: ProductActivity

) : () -> Unit {

    override fun invoke()
    {
        activity.backCallback.handleOnBackPressed()
    }

}
