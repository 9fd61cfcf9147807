package ar.mivedex

/**
 * Default action of a tapped marker button: open its link.
 */
class MarkerTapHandler(private val item: TargetGroup.TargetItem) : () -> Unit {
    override fun invoke() {
        OpenLinkAction(item).invoke()
    }
}
