/*
 * Fades a view out to GONE or in to VISIBLE by animating its alpha. The running animator is kept
 * in a view tag so that the next call on the same view can end it first.
 */
package app.widget.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import app.widget.ViewIds;

public abstract class ViewFader {
	public static void fadeOut(View view) {
		final int tagKey = ViewIds.animatorTag;
		final Animator oldAnimator = (Animator)view.getTag(tagKey);
		// Ending the previous animator runs its end listener, so an interrupted fade-out still
		// finishes at GONE before this call goes on.
		if (oldAnimator != null) {
			oldAnimator.end();
			view.setTag(tagKey, null);
		}
		// A view that is already gone is left alone instead of flashing back to full alpha.
		if (view.getVisibility() == View.GONE) {
			return;
		}
		view.setAlpha(1.0f);
		final AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.play(ObjectAnimator.ofFloat(view, "alpha", 0.0f));
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setTag(tagKey, null);
				view.setVisibility(View.GONE);
			}
		});
		// The tag is stored before start, so a fade-in called during this animation can find it
		// and end it.
		view.setTag(tagKey, animatorSet);
		animatorSet.start();
	}

	public static void fadeIn(View view) {
		final int tagKey = ViewIds.animatorTag;
		final Animator oldAnimator = (Animator)view.getTag(tagKey);
		if (oldAnimator != null) {
			oldAnimator.end();
			view.setTag(tagKey, null);
		}
		if (view.getVisibility() == View.VISIBLE) {
			return;
		}
		// The view must be VISIBLE before its alpha rises, otherwise the fade would not be drawn.
		view.setVisibility(View.VISIBLE);
		view.setAlpha(0.0f);
		final AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.play(ObjectAnimator.ofFloat(view, "alpha", 1.0f));
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setTag(tagKey, null);
				view.requestLayout();
			}
		});
		view.setTag(tagKey, animatorSet);
		animatorSet.start();
	}
}
