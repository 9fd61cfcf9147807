/*
 * A function object that, when invoked, opens the item's target link with the current activity,
 * and does nothing if either the activity or the link is null.
 */
package ar.mivedex

import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.openLink

// ═══════════════════════════════════════════════════════════════════════════════
// OPEN LINK ACTION
// ═══════════════════════════════════════════════════════════════════════════════

class OpenLinkAction(val item: TargetGroup.TargetItem) : () -> Unit {
    override fun invoke() {
        val act = MyApp.currentActivity?.get()

        if (act != null)
            item.target.link?.let { it.openLink(act) }
    }
}
