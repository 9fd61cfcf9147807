package ru.talvomex.mmrs.profiles

/**
 * Function object that forwards each invocation to activity.backCallback.handleOnBackPressed().
 */
class ProductActivityFirstCallback(

    val activity: ProductActivity

) : () -> Unit {

    override fun invoke() {
        activity.backCallback.handleOnBackPressed()
    }

}
