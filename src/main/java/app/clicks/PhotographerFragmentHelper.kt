/*
 * Helpers for the photographer screens. One removes a tagged fragment from an activity using slide
 * animations. The other flattens a rubric's metadata into a string-keyed map and puts empty
 * strings or zero in place of missing fields.
 */
package app.clicks

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import photographers.api.ResponseRubricMeta
import ru.talvomex.mmrs.R

object PhotographerFragmentHelper {

    /**
     * Removes the fragment with the tag [s] from [v], if one is present.
     *
     * @param s the tag of the fragment added to the activity
     */
    fun removeFragment(s: String, v: FragmentActivity) {
        val manager = v.supportFragmentManager
        // Nothing happens when no fragment carries the tag.
        manager.findFragmentByTag(s)?.let { f: Fragment ->
            manager.beginTransaction().apply {
                setCustomAnimations(
                    R.anim.slide_in_left,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_left
                )
                remove(f)
                // commit() schedules the removal instead of running it at once, and it must be
                // called before the activity saves its state, because it throws after that.
                commit()
            }
        }
    }

    /**
     * Missing meta or rubric fields become empty strings, except rubric_product, which falls back
     * to 0. rubric_index is passed through unchanged.
     */
    fun buildPhotographerParams(rubricMeta: ResponseRubricMeta): Map<String, Any> = mapOf(
        "photographer_id" to (rubricMeta.meta?.companyId ?: ""),

        "photographer_email" to (rubricMeta.meta?.email ?: ""),

        "photographer_name" to (rubricMeta.meta?.name ?: ""),

        "photographer_description" to (rubricMeta.meta?.description ?: ""),

        "photographer_total_products" to (rubricMeta.meta?.products ?: ""),

        "rubric_index" to rubricMeta.index,

        "rubric_title" to (rubricMeta.rubric?.title ?: ""),

        "rubric_descr" to (rubricMeta.rubric?.descr ?: ""),

        "rubric_product" to (rubricMeta.rubric?.product ?: 0)
    )
}
