/*
 * Handles a tap on a view whose tag holds a ResponseRubricMeta by playing a short elastic bounce
 * and then handing the view to a DeferredUiAction. The actionType passed to the constructor picks
 * the branch. A value of 0 gives the end action mode 0, and any other value gives mode 1. Apart
 * from that mode the two branches are identical. A tap on a view without such a tag does nothing,
 * and so does a tap whose rubric is marked not openable.
 */
package app.clicks;

import android.view.View;

import animation.EaseInterpolator;
import ru.talvomex.mmrs.animations.Ease;
import photographers.api.ResponseRubric;
import photographers.api.ResponseRubricMeta;

public final class AnimatedClickListener implements View.OnClickListener {

    /**
     * Fixed for the life of the instance. Only 0 is special, and every other value runs the
     * default branch.
     */
    public final int actionType;

    public AnimatedClickListener(int actionType) {
        this.actionType = actionType;
    }

    @Override
    public void onClick(View v) {
        ResponseRubricMeta responseRubricMeta;
        Object object;
        ResponseRubric rubric;
        switch (this.actionType) {
            case 0: {
                if (v.getTag() instanceof ResponseRubricMeta) {
                    object = v.getTag();
                    if (object != null) {
                        responseRubricMeta = (ResponseRubricMeta) object;
                    } else {
                        return;
                    }
                } else {
                    // A tag of any other type, or no tag at all, leaves the meta null, so the
                    // check below ignores the tap.
                    responseRubricMeta = null;
                }
                if (responseRubricMeta == null) {
                    return;
                }
                // The Android-specific openable flag, when it is set, overrides the general flag.
                // For example, general false with Android true still animates. A null rubric also
                // animates, because the first arm of the test treats it as openable.
                rubric = responseRubricMeta.getRubric();
                // Animates unless the rubric is explicitly marked as not openable.
                if (rubric == null || rubric.getAndroid() == null || rubric.getAndroid().isOpenable() == null ? rubric == null || rubric.isOpenable() == null || rubric.isOpenable() : (rubric.getAndroid().isOpenable())) {
                    // The view shrinks to 90% at once and then animates back to full size over 500
                    // ms, so the elastic ease overshoots and settles. The end action runs only
                    // after that animation.
                    v.setScaleX(0.9f);
                    v.setScaleY(0.9f);
                    v.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setInterpolator(new EaseInterpolator(Ease.ELASTIC_OUT))
                            .setDuration(500)
                            .withEndAction(new DeferredUiAction(0, v));
                }
                return;
            }

            default: {
                if (v.getTag() instanceof ResponseRubricMeta) {
                    object = v.getTag();
                    if (object != null) {
                        responseRubricMeta = (ResponseRubricMeta) object;
                    } else {
                        return;
                    }
                } else {
                    responseRubricMeta = null;
                }

                if (responseRubricMeta == null) {
                    return;
                } else {
                    rubric = responseRubricMeta.getRubric();

                    if (rubric == null || rubric.getAndroid() == null || rubric.getAndroid().isOpenable() == null ? rubric == null || rubric.isOpenable() == null || rubric.isOpenable() : (rubric.getAndroid().isOpenable() )) {

                        v.setScaleX(0.9f);
                        v.setScaleY(0.9f);
                        // Same bounce and the same openable rule as case 0. Only the end action
                        // differs, since it gets mode 1.
                        v.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setInterpolator(new EaseInterpolator(Ease.ELASTIC_OUT))
                                .setDuration(500)
                                .withEndAction(new DeferredUiAction(1, v));
                    }
                    return;

                }
            }
        }
    }
}
