/*
 * Turns horizontal drags on ListView rows into swipe-to-dismiss gestures. A touch-down hit-tests
 * the list's children to pick a row and asks the callback whether that row may move. Moves past
 * the touch slop take the gesture away from the ListView and translate, fade, shrink and rotate
 * the row. Release either flies the row off-screen and reports the dismissal, or springs it back.
 * pendingAnimations counts running animations and blocks new gestures until they end, and the
 * scroll listener from createScrollListener pauses swiping during touch scrolls and reports flings
 * through the same state callback.
 */
package android.alpha.core.swipe;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.ListView;

public class SwipeTouchListener implements View.OnTouchListener {
	private ListView listView;
	private SwipeCallback callback;
	/**
	 * Adapter position of the touched row; reset to INVALID_POSITION when a gesture ends.
	 */
	private int swipePosition;
	private float startX;
	private float startY;
	/**
	 * Starts at 1 and is re-read from the list on every event while below 2, that is, until the
	 * list has a real width.
	 */
	private int viewWidth = 1;
	private boolean useEndListener = false;
	private boolean paused;
	private boolean swiping;
	private boolean offsetCaptured = false;
	private VelocityTracker velocityTracker;
	/**
	 * Set to plus or minus touchSlop at the first move that crosses the slop, then subtracted from
	 * the drag so the row starts from 0 instead of jumping by the slop.
	 */
	private int swipeStartOffset;

	private int touchSlop;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	private long animationDuration;

	private View swipeView;
	/**
	 * Counts release and dismiss animations still running; ACTION_DOWN is ignored while this is
	 * positive.
	 */
	private int pendingAnimations = 0;
	/**
	 * True while the list is flinging; it stops the spring-back end action from reporting
	 * onSwipeStateChanged(false).
	 */
	private boolean scrolling = false;

	public SwipeTouchListener(ListView listView, SwipeCallback callback) {
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		touchSlop = vc.getScaledTouchSlop();
		// A release only counts as a fling at 16 times the platform's minimum fling velocity.
		minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		// Base duration that all the settle and dismiss animations derive from.
		animationDuration = listView.getContext().getResources().getInteger(android.R.integer.config_mediumAnimTime);

		this.listView = listView;
		this.callback = callback;
	}

	/**
	 * Only MOVE events that are actually swiping return true; every other event returns false, so
	 * the ListView still gets taps and vertical scrolls.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (viewWidth < 2) {
			viewWidth = listView.getWidth();
		}

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (paused || pendingAnimations > 0) {
					return false;
				}

				/* Find the child view that was touched (perform a hit test) */
				Rect rect = new Rect();
				int childCount = listView.getChildCount();
				int[] listViewCoordinates = new int[2];
				listView.getLocationOnScreen(listViewCoordinates);
				// Raw screen coordinates minus the list's screen position give list-local
				// coordinates, which is the space child hit rects use.
				int x = (int) event.getRawX() - listViewCoordinates[0];
				int y = (int) event.getRawY() - listViewCoordinates[1];
				for (int i = 0; i < childCount; i++) {
					View child = listView.getChildAt(i);
					child.getHitRect(rect);

					if (rect.contains(x, y)) {
						swipeView = child;
						break;
					}
				}

				if (swipeView != null) {
					startX = event.getRawX();
					startY = event.getRawY();
					swipePosition = listView.getPositionForView(swipeView);

					// Rows refused by canSwipe get no tracker, so MOVE, UP and CANCEL ignore the
					// rest of the gesture because they all stop on a null tracker.
					if (callback.canSwipe(swipePosition)) {
						velocityTracker = VelocityTracker.obtain();
						velocityTracker.addMovement(event);
					} else {
						swipeView = null;
					}
				}

				return false;
			case MotionEvent.ACTION_CANCEL:
				if (velocityTracker == null) {
					break;
				}

				// Only a row that has already moved needs animating back; setListener(null) keeps
				// an earlier listener on the same view from firing.
				if (swiping && swipeView != null) {
					/* Cancel */
					swipeView.animate()
						.translationX(0)
						.alpha(1)
						.scaleX(1)
						.scaleY(1)
						.rotation(0)
						.setDuration(animationDuration)
						.setListener(null);
				}
				// Resets all gesture state so the next ACTION_DOWN starts clean.
				velocityTracker.recycle();
				velocityTracker = null;
				startX = startY = 0;
				swipeView = null;
				swipePosition = ListView.INVALID_POSITION;
				swiping = false;
				offsetCaptured = false;
				break;
			case MotionEvent.ACTION_UP:
				if (velocityTracker == null) {
					break;
				}
				float dx = event.getRawX() - startX;
				velocityTracker.addMovement(event);
				velocityTracker.computeCurrentVelocity(1000);
				float velocityX = velocityTracker.getXVelocity();
				float absVelocityX = Math.abs(velocityX);
				float absVelocityY = Math.abs(velocityTracker.getYVelocity());
				boolean dismiss = false;
				boolean dismissRight = false;
				offsetCaptured = false;

				// A drag past half the width dismisses regardless of speed: with a 1080 px list,
				// dx of -600 dismisses to the left because 600 > 540.
				if (Math.abs(dx) > viewWidth / 2 && swiping) {
					dismiss = true;
					dismissRight = dx > 0;
				} else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
					&& absVelocityY < absVelocityX && swiping) {
					// dismiss only if flinging in the same direction as dragging
					dismiss = (velocityX < 0) == (dx < 0);
					// The fling branch only dismisses when velocity and drag share a sign, so this
					// direction always matches the drag.
					dismissRight = velocityTracker.getXVelocity() > 0;
				}

				// Every release that had a tracker reports true here; the matching false comes
				// when the animation ends.
				callback.onSwipeStateChanged(true);
				// A row whose position could not be resolved springs back even if the gesture
				// qualified.
				if (dismiss && swipePosition != ListView.INVALID_POSITION) {
					// dismiss
					pendingAnimations++;
					animateDismiss(swipeView, swipePosition, dismissRight, absVelocityX, dx);
				} else {
					// cancel
					pendingAnimations++;

					if (useEndListener) {
						swipeView.animate()
							.translationX(0)
							.alpha(1)
							.scaleX(1)
							.scaleY(1)
							.setInterpolator(new OvershootInterpolator(Math.min(dx >= 0 ? dx/80 : -dx/80, 3.5f)))
							.rotation(0)
							.setDuration((long) ((animationDuration/1.4f) + Math.abs(dx)/viewWidth))
							.setListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animation) {}
								@Override
								public void onAnimationEnd(Animator animation) {
									pendingAnimations--;
									callback.onSwipeStateChanged(false);
								}
								@Override
								public void onAnimationCancel(Animator animation) {}
								@Override
								public void onAnimationRepeat(Animator animation) {}
							});
					} else {
						// Overshoot tension grows with drag distance, dx/80 capped at 3.5: dx 160
						// gives 2 and dx 400 is capped. The |dx|/viewWidth term adds under a
						// millisecond per list width, e.g. a 400 ms base and dx 540 on 1080 px
						// gives 285.7 + 0.5, truncated to 286 ms.
						swipeView.animate()
							.translationX(0)
							.alpha(1)
							.scaleX(1)
							.scaleY(1)
							.setInterpolator(new OvershootInterpolator(Math.min(dx >= 0 ? dx/80 : -dx/80, 3.5f)))
							.rotation(0)
							.setDuration((long) ((animationDuration/1.4f) + Math.abs(dx)/viewWidth))
							.withEndAction(
								new Runnable() {
									@Override
									public void run() {
										pendingAnimations--;
										// While the list flings, the scroll listener owns the
										// state callback, so the end of the spring-back stays
										// silent.
										if(scrolling) return;
										callback.onSwipeStateChanged(false);
									}
								}
							);
					}
				}

				// Cleanup runs right away while the animation continues; the animation holds the
				// view itself.
				velocityTracker.recycle();
				velocityTracker = null;
				startX = startY = 0;
				swipeView = null;
				swipePosition = ListView.INVALID_POSITION;
				swiping = false;
				break;
			case MotionEvent.ACTION_MOVE: {
				if (velocityTracker == null || paused) {
					break;
				}

				velocityTracker.addMovement(event);
				float deltaX = event.getRawX() - startX;
				float deltaY = event.getRawY() - startY;
				// The swipe starts once horizontal travel exceeds the slop and vertical travel
				// stays under half of it: with slop 16, dx 20 and dy 9 start it, but dy 11 does
				// not. swiping then stays true until UP or CANCEL.
				if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX)/2) {
					swiping = true;
					int swipeOffset = deltaX > 0 ? touchSlop : -touchSlop;
					if (!offsetCaptured) {
						swipeStartOffset = swipeOffset;
						offsetCaptured = true;
					}
					// Stops parents from intercepting, and the synthetic cancel below makes the
					// ListView drop its own pressed or scroll handling of this gesture.
					listView.requestDisallowInterceptTouchEvent(true);

					// Cancel the ListView's own touch handling
					MotionEvent cancelEvent = MotionEvent.obtain(event);
					cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
						(event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
					listView.onTouchEvent(cancelEvent);
					cancelEvent.recycle();
				}

				if (swiping) {
					swipeView.setTranslationX(deltaX - swipeStartOffset);
					// Alpha falls 1.2 per width of travel, clamped to 0 to 1: half a width of
					// travel leaves 0.4, and from about 0.83 width onward the row is fully
					// transparent.
					swipeView.setAlpha(Math.max(0f, Math.min(1f, 1f - 1.2f * Math.abs(deltaX-swipeStartOffset) / viewWidth)));
					// Scale shrinks by 0.7 per width of travel: half a width gives 0.65.
					swipeView.setScaleX(1f-(Math.abs(deltaX - swipeStartOffset) / viewWidth / 1.5f * 1.05f));
					swipeView.setScaleY(1f-(Math.abs(deltaX - swipeStartOffset) / viewWidth / 1.5f * 1.05f));
					// The cube keeps the drag's sign and grows quickly: a quarter width gives 1
					// degree and half a width gives 8 degrees. viewWidth / 4 is integer division.
					swipeView.setRotation((float) Math.pow((deltaX-swipeStartOffset) / (viewWidth / 4), 3));

					// Consuming the move keeps the ListView from scrolling while the row is
					// dragged.
					return true;
				}
				break;
			}
		}

		return false;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public AbsListView.OnScrollListener createScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// The listener is paused only while the list is in SCROLL_STATE_TOUCH_SCROLL;
				// idle and fling states unpause it.
				setPaused(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
				// A fling reports swiping true and marks scrolling; any other state reports false
				// and clears it.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING){
					callback.onSwipeStateChanged(true);
					scrolling = true;
				} else {
					callback.onSwipeStateChanged(false);
					scrolling = false;
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		};
	}

	/**
	 * Flies the row one full width to the chosen side while fading it, shrinking it to a quarter
	 * and tilting it 20 degrees, in two thirds of the base duration. When it ends, the row's
	 * properties are restored before onDismissed runs, so a list that reuses the view gets it back
	 * untransformed.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void animateDismiss(final View dismissView, final int dismissPosition, final boolean dismissRight, float velocityX, float dx) {
		// With no view to animate, the counter is still released and the dismissal is still
		// reported at once, with the null view.
		if(dismissView == null) {
			pendingAnimations--;
			callback.onSwipeStateChanged(false);
			callback.onDismissed(dismissView, dismissPosition);
			return;
		}

		if (useEndListener) {
			dismissView.animate()
				.translationX(dismissRight ? viewWidth : -viewWidth)
				.alpha(0)
				.scaleX(0.25f)
				.scaleY(0.25f)
				.rotation(dismissRight ? 20 : -20)
				.setInterpolator(new LinearInterpolator())
				.setDuration((long) (animationDuration / 1.5))
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						dismissView.setAlpha(1f);
						dismissView.setTranslationX(0);
						dismissView.setRotation(0);
						dismissView.setScaleX(1f);
						dismissView.setScaleY(1f);

						pendingAnimations--;
						callback.onSwipeStateChanged(false);
						callback.onDismissed(dismissView, dismissPosition);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}
				});
		} else {
			dismissView.animate()
				.translationX(dismissRight ? viewWidth : -viewWidth)
				.alpha(0)
				.scaleX(0.25f)
				.scaleY(0.25f)
				.rotation(dismissRight ? 20 : -20)
				.setInterpolator(new LinearInterpolator())
				.setDuration((long) (animationDuration / 1.5))
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						dismissView.setAlpha(1f);
						dismissView.setTranslationX(0);
						dismissView.setRotation(0);
						dismissView.setScaleX(1f);
						dismissView.setScaleY(1f);

						// This decrement balances the increment made in onTouch before
						// animateDismiss was called.
						pendingAnimations--;
						callback.onSwipeStateChanged(false);
						callback.onDismissed(dismissView, dismissPosition);
					}
				});
		}
	}

	/**
	 * canSwipe is asked on each touch-down; onDismissed follows a finished dismiss animation;
	 * onSwipeStateChanged reports true on release or fling and false when animations settle or
	 * scrolling stops.
	 */
	public interface SwipeCallback {
		boolean canSwipe(int position);
		void onDismissed(View view, int position);
		void onSwipeStateChanged(boolean swiping);
	}
}
