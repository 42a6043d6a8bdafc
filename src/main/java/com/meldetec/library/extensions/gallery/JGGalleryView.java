package com.meldetec.library.extensions.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Stack;

import com.meldetec.rutando.visitaTarazona.R;

import app.widget.RecyclingAdapter;
import gallery.GalleryListener;

/**
 * Shows one adapter item at a time from three rotating slots (left, current, right). A horizontal
 * drag or the slide show animates offset, and a finished step rotates the slots so only one slot
 * has to be rebound.
 */
public class JGGalleryView extends AdapterView<RecyclingAdapter> {

	/**
	 * Used as the target offset when sliding to the next item: -1 moves the current view fully to
	 * the left. CHANGE_NEXT (+1) is the target for the previous item.
	 */
	protected static final int CHANGE_PREVIOUS = -1;
	protected static final int CHANGE_NEXT = 1;

	/**
	 * Duration in ms of the slide show transitions and programmatic selections
	 */
	private static final long COLLAPSE_DURATION = 900;
	/**
	 * Transition time in ms accounted between items when computing elapsed times
	 */
	private static final long UNCOLLAPSE_DURATION = 900;
	/**
	 * Duration in ms of slideNext() and slidePrevious()
	 */
	private static final long SLIDE_DURATION = 400;
	/**
	 * Duration in ms of the animation after the user releases a drag
	 */
	private static final long SETTLE_DURATION = 300;

	/**
	 * A viewType and position of -1 mean the slot holds no item, for example past either end when
	 * not circular.
	 */
	protected static class ItemSlot {
		private int viewType = -1;
		private int position = -1;
		private long duration = 0;
		protected View view = null;
		private Object item = null;
		static private long getDuration(final ItemSlot slot) {
			return slot.duration;
		}
		static private int getPosition(final ItemSlot slot) {
			return slot.position;
		}
		static private Object getItem(final ItemSlot slot) {
			return slot.item;
		}
		static private int getViewType(final ItemSlot slot) {
			return slot.viewType;
		}
		static private void setDuration(final ItemSlot slot, long duration) {
			slot.duration = duration;
		}
		static private void setPosition(final ItemSlot slot, int position) {
			slot.position = position;
		}
		static private void setItem(final ItemSlot slot, Object item) {
			slot.item = item;
		}
		static private void setViewType(final ItemSlot slot, int viewType) {
			slot.viewType = viewType;
		}
	}

	class AdapterObserver extends DataSetObserver {

		boolean invalidated = false;

		@Override
		public void onChanged() {
			super.onChanged();
			invalidated = false;
			// Always restarts at the first enabled item, because findEnabledPosition steps from -1
			// to 0.
			bindSlot(currentSlot, findEnabledPosition(-1, true));
			// With a single item the neighbours are emptied, so in circular mode that item is
			// not also bound as its own neighbour.
			if (adapter.getCount() > 1) {
				bindSlot(leftSlot, findEnabledPosition(
						ItemSlot.getPosition(currentSlot), false));
				bindSlot(rightSlot, findEnabledPosition(
						ItemSlot.getPosition(currentSlot), true));
			} else {
				bindSlot(leftSlot, -1);
				bindSlot(rightSlot, -1);
			}
			offset = 0;
			applyOffset(0);
			requestLayout();
			notifyItemSelected();
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
			invalidated = true;
		}
	}
	/**
	 * Default time in milliseconds each item is shown in the slide show
	 */
	private long slideShowInterval;
	/**
	 * If true, the slide show starts when an adapter is set
	 */
	private boolean autoStartSlideShow;
	/**
	 * If true, onTouch event will stop the slide show instead of just pausing it
	 */
	private boolean cancelSlideShowOnTouch;
	/**
	 * true if slide show was started and has not been stopped with
	 * stopSlideShow()
	 */
	private boolean slideShowStarted;
	/**
	 * true when slideshow is paused. It can be resumed later
	 */
	private boolean slideShowPaused;
	/**
	 * Distance to which the view should move when should slide to the next
	 * photo
	 */
	protected int itemWidth;
	/**
	 * Height in pixels of the view
	 */
	protected int itemHeight;
	/**
	 * Scroll of the view left/right in fractions. 0 means it's centered, -1
	 * means the view has slid left completely and 1 completely right
	 */
	protected float offset;
	
	protected ItemSlot leftSlot;
	protected ItemSlot currentSlot;
	protected ItemSlot rightSlot;
	protected AdapterObserver observer;
	/**
	 * The gallery's adapter
	 */
	protected RecyclingAdapter adapter;
	/**
	 * Whether the view should perform a layout when onLayout is called
	 */
	protected boolean needsLayout;

	protected static ViewGroup.LayoutParams LAYOUT_PARAMS =
			new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

	/**
	 * Listener called when the slideshow item is changed. Can be used to
	 * update views out of the Gallery
	 */
	private GalleryListener galleryListener;

	/**
	 * Saved original touch listener
	 */
	private OnTouchListener touchListener;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_DOWN = 1;
	private static final int TOUCH_STATE_SCROLLING = 2;
	private static final int TOUCH_STATE_FLING = 3;

	private boolean detached;
	private boolean wasPaused;
	
	private float velocity;
	private float downX;
	private float downY;
	private float touchSlop;
	private int parentLeft;
	private int touchState;

	private void initView(Context context, AttributeSet attrs) {
		this.handler = new Handler(context.getMainLooper());

		this.needsLayout = false;
		this.touchCount = 0;
		this.touchListener = null;
		this.offset = 0;
		this.itemWidth = 1;
		this.itemHeight = 1;
		this.recycledViews = null;
		this.leftSlot = new ItemSlot();
		this.rightSlot = new ItemSlot();
		this.currentSlot = new ItemSlot();
		this.swapped = false;
		this.touchState = TOUCH_STATE_REST;
		this.slideShowStarted = false;
		this.detached = false;
		this.wasPaused = false;

		this.setCircular(false);
		this.setChangeThreshold(0.1f);
		this.setCancelSlideShowOnTouch(true);
		this.slideShowInterval = 5000;
		this.autoStartSlideShow = true;

		float density =
				context.getResources().getDisplayMetrics().density;
		// 10 dp in pixels; at density 2.0 a drag must exceed 20 px before it counts.
		touchSlop = 10.0f * density;

		setupAnimators();
		if (!this.isInEditMode()) {
			if (attrs != null) {
				// Load attributes
				final TypedArray typedArray =
						context.obtainStyledAttributes(attrs, R.styleable.galleryAttr);
				final int attrCount = typedArray.getIndexCount();
				for (int i = 0; i < attrCount; i++) {
					int attr = typedArray.getIndex(i);
					if (attr == R.styleable.galleryAttr_circular) {
						this.setCircular(typedArray.getBoolean(attr, this.circular));
					}
					else if (attr == R.styleable.galleryAttr_changeThreshold) {
						this.setChangeThreshold(typedArray.getFloat(attr, this.changeThreshold));
					}
					else if (attr == R.styleable.galleryAttr_cancelSlideShowOnTouch) {
						this.setCancelSlideShowOnTouch(typedArray.getBoolean(
								attr, this.cancelSlideShowOnTouch));
					}
					else if (attr == R.styleable.galleryAttr_slideShowInterval) {
						// the attribute is given in seconds
						this.slideShowInterval = (long) (typedArray.getFloat(attr, this.slideShowInterval) * 1000);
					}
					else if (attr == R.styleable.galleryAttr_autoStartSlideShow) {
						this.autoStartSlideShow = typedArray.getBoolean(
								attr, this.autoStartSlideShow);
					}
				}
				typedArray.recycle();
			}
		}
		// An interval under 0.01 ms is effectively zero or negative, so autostart is turned off.
		if (slideShowInterval < 0.01)
			autoStartSlideShow = false;
	}

	private void setupAnimators() {
		slideAnimator = new ValueAnimator();
		slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				offset = (Float) animation.getAnimatedValue();
				// There is no item on the side being revealed, so the animation stops at the
				// centre instead of showing an empty slot.
				if (ItemSlot.getPosition(leftSlot) < 0 && offset > 0
						|| ItemSlot.getPosition(rightSlot) < 0 && offset < 0) {
					offset = 0;
					cancelAnimator();
				}
				applyOffset(offset);
				requestLayout();
			}
		});
		slideAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationCancel(Animator animation) {
				swapped = false;
			}

			// ValueAnimator also calls onAnimationEnd after a cancel. A cancelled slide that is
			// already past halfway still commits the step.
			@Override
			public void onAnimationEnd(Animator animation) {
				// Past halfway to the left, the right item becomes current; past halfway to the
				// right, the left one does.
				if (offset < -0.5) {
					settleSlide(true);
				} else if (offset > 0.5) {
					settleSlide(false);
				}
				// The slide show tick is rescheduled after every animation, so each item gets its
				// full interval after its transition.
				resumeIfRunning();
			}
		});
	}

	/**
	 * Handler that posts the slide show ticks
	 */
	private Handler handler;
	/**
	 * In circular mode, it will loop from the last photo to the first and the
	 * other way around
	 */
	private boolean circular;
	/**
	 * The time that the Runnable waits to call onSlideShowTick() for the
	 * current item
	 */
	private long currentInterval;
	/**
	 * Fraction of the item width above which releasing a drag slides to the
	 * adjacent item
	 */
	private float changeThreshold;
	private ValueAnimator slideAnimator;
	private VelocityTracker velocityTracker;
	private ParentScrollListener parentScrollListener;
	/**
	 * Stacks of recycled views indexed by the adapter viewType
	 */
	private ArrayList<Stack<View>> recycledViews;
	private int touchCount;
	/**
	 * true when the right slot was bound to an arbitrary position to jump to it
	 */
	private boolean swapped;

	/**
	 * Scrolls the given ScrollView by hand. The gallery asks its parent not to intercept on
	 * ACTION_DOWN, so the ScrollView would not get vertical drags on its own.
	 */
	private class ParentScrollListener implements OnTouchListener {
		private final ScrollView scrollView;
		private boolean pressed;
		private boolean dragging;
		private float lastY;
		private float startX;
		private int startScrollY;

		ParentScrollListener(final ScrollView scroll) {
			scrollView = scroll;
			pressed = false;
			dragging = false;
			lastY = 0.0f;
			startX = 0.0f;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			handleTouch(view, event);
			// Returning true stops normal dispatch, so the event is passed to the view's
			// onTouchEvent here.
			view.onTouchEvent(event);
			return true;
		}

		private void scrollToFinger(MotionEvent event) {
			if (dragging) {
				// The finger moving up 30 px from lastY scrolls down 30 px from the scroll
				// position saved on ACTION_DOWN.
				scrollView.scrollTo(0,
						startScrollY + (int) (lastY - event.getRawY()));
			}
		}

		void handleTouch(final View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (scrollView != null) {
					pressed = true;
					lastY = event.getRawY();
					startX = event.getRawX();
					startScrollY = scrollView.getScrollY();
				}
				view.getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				if (pressed) {
					dragging = Math.abs(lastY - event.getRawY()) > JGGalleryView.this.touchSlop;
					pressed = !dragging;
					// lastY is reset when the drag starts, so the slop distance does not cause a
					// jump.
					if (dragging)
						lastY = event.getRawY();
				}
				scrollToFinger(event);
				break;
			case MotionEvent.ACTION_UP:
				scrollToFinger(event);
				pressed = false;
				dragging = false;
				view.getParent().requestDisallowInterceptTouchEvent(false);
				break;
			}
		}
	}

	private final Runnable slideShowRunnable = () -> onSlideShowTick();
	private long slideShowStartTime = 0;
	private long offsetElapsedTime = 0;

	public JGGalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	private void onSlideShowTick() {
		slideToNext(COLLAPSE_DURATION);
	}

	/**
	 * Milliseconds spent on the current item. It is 0 before the first schedule.
	 */
	private long getCurrentElapsedTime() {
		return slideShowStartTime > 0 ? SystemClock.elapsedRealtime() - slideShowStartTime : 0;
	}

	private long getSlideShowInterval() {
		// returns the current item duration, or the default interval
		return currentSlot != null && ItemSlot.getDuration(currentSlot) > 0
				? ItemSlot.getDuration(currentSlot)
				: slideShowInterval;
	}

	@Override
	public RecyclingAdapter getAdapter() {
		return adapter;
	}

	public float getChangeThreshold() {
		return changeThreshold;
	}

	/**
	 * Returns the gallery listener. Can be used to update other views when
	 * this updates, for example changing a button status or an image in an
	 * ImageSwitcher
	 */
	public GalleryListener getGalleryListener() {
		return galleryListener;
	}
	
	/**
	 * Position in the whole slide show: durations of the preceding items plus time on this one.
	 * With items of 3000 and 4000 ms, position 2 and 1000 ms elapsed, the result is 8000.
	 */
	public long getSlideShowPosition() {
		if (currentSlot != null) {
			return sumDurations(ItemSlot.getPosition(currentSlot))
					+ getCurrentElapsedTime();
		}
		return 0;
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * Lets children receive touches until a horizontal drag passes touchSlop. From then on,
	 * returning true sends the rest of the gesture to onTouchEvent.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isEnabled()) {
			return false;
		}
		final int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			onTouchDown(ev);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			onTouchUp();
			// onTouchUp has just reset touchCount, so an offset of at least half a pixel left by a
			// release or a cancel here is animated to a resting position.
			if (touchCount == 0) {
				if (Math.round(offset * itemWidth) != 0) {
					settleAfterFling(offset);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE: {
			if (touchState == TOUCH_STATE_DOWN) {
				cancelAnimator();
				detectDrag(ev);
			}
			if (touchState == TOUCH_STATE_SCROLLING) {
				return true;
			}
			if (touchState == TOUCH_STATE_FLING) {
				return false;
			}
			velocityTracker.addMovement(ev);
			break;
		}
		}
		if (parentScrollListener != null) {
			parentScrollListener.handleTouch(this, ev);
		}
		return false;
	}

	/**
	 * An up without a matching down leaves all state untouched.
	 */
	private void onTouchUp() {
		// ignore unbalanced
		if (touchCount < 1)
			return;
		resetElapsedOffset();
		resumeSlideShow();
		touchCount = 0;
		if (touchState != TOUCH_STATE_REST) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
		touchState = TOUCH_STATE_REST;
	}

	/**
	 * The parameter may be a projected offset. It only chooses the target, and the animation
	 * starts from the field offset.
	 */
	private void settleAfterFling(float offset) {
        if (ItemSlot.getPosition(leftSlot) < 0 && offset > 0
				|| ItemSlot.getPosition(rightSlot) < 0 && offset < 0) {
            offset = 0;
        }

        // With the default threshold 0.1, a release within 10% of the width returns to the same
        // item.
        if (Math.abs(offset) <= changeThreshold) {
            // back to same position
            slideAnimator.setFloatValues(JGGalleryView.this.offset, 0);
        }

        else {
            if (offset > 0) {
                slideAnimator.setFloatValues(JGGalleryView.this.offset, 1);
            } else {
                slideAnimator.setFloatValues(JGGalleryView.this.offset, -1);
            }
        }

        slideAnimator.setDuration(SETTLE_DURATION).start();
    }

	public boolean isSlideShowStarted() {
		return slideShowStarted;
	}

	private boolean isSlideShowRunning() {
		return slideShowStarted && !slideShowPaused;
	}

	/**
	 * Slide to the next page
	 */
	public void slideNext() {
		resetElapsedOffset();
		slideToNext(SLIDE_DURATION);
	}

	/**
	 * Slide to the previous page
	 */
	public void slidePrevious() {
		slideToPrevious(SLIDE_DURATION);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		layoutChildren(l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// onLayout receives bounds in parent coordinates. This is subtracted there so children are
		// placed relative to this view.
		parentLeft = getLeft();
		// Propagate measure
		measureSlot(currentSlot, widthMeasureSpec, heightMeasureSpec);
		measureSlot(rightSlot, widthMeasureSpec, heightMeasureSpec);
		measureSlot(leftSlot, widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Off the window the slide show ticks and the animator stop; they start again when the view is
	 * attached again.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A running animator schedules the tick itself when it ends.
		if (!slideAnimator.isRunning()) {
			resumeIfRunning();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The animator first, since its end schedules the next tick.
		cancelAnimator();
		removeSlideShowCallbacks();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		itemWidth = w;
		itemHeight = h;
		needsLayout = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches are ignored while a slide animates, so a drag cannot fight the animator.
		if (getChildCount() == 0 || slideAnimator.isRunning()) {
			return false;
		}

		final int action = ev.getAction();
		
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_CANCEL:
			onTouchUp();
			// A cancelled gesture snaps back to the centre without animating.
			offset = 0;
			applyOffset(offset);
			break;
		case MotionEvent.ACTION_UP:
			onTouchUp();
			// onTouchUp has just set touchState to REST, so this runs for every up that followed a
			// down.
			if (touchState == TOUCH_STATE_REST) {
				resetElapsedOffset();
				cancelAnimator();
				// Projects the offset 0.2 s ahead at the release speed. At offset -0.05, velocity
				// -1000 px/s and width 1000, the result is -0.25, which is past the threshold, so
				// the gallery slides to the next item.
				settleAfterFling(offset + velocity * 0.2f / itemWidth);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchState == TOUCH_STATE_DOWN) {
				cancelAnimator();
				detectDrag(ev);
			}
			if (touchState == TOUCH_STATE_SCROLLING) {
				// Dragging right gives a positive offset: 250 px on a 1000 px width is 0.25.
				offset = (ev.getRawX() - downX) / itemWidth;
				if (ItemSlot.getPosition(leftSlot) < 0 && offset > 0 || ItemSlot.getPosition(rightSlot) < 0
						&& offset < 0) {
					offset = 0;
				}
				applyOffset(offset);
				velocityTracker.addMovement(ev);
				// computeCurrentVelocity(1000) reports pixels per second.
				velocityTracker.computeCurrentVelocity(1000);
				velocity = velocityTracker.getXVelocity();
				requestLayout();
			}
			break;
		}
		return true;
	}

	/**
	 * Pauses the slide show. It can be resumed later with resumeSlideShow()
	 */
	public void pauseSlideShow() {
		// Keeps the time already spent on the item, so resuming waits only for the rest.
		if (!slideShowPaused) {
			computeOffsetElapsed();
			slideShowPaused = true;
			removeSlideShowCallbacks();
			notifyStateChanged();
		}
	}

	/**
	 * Attach the rightSlot/leftSlot views and the slide show and fill the adapter with
	 * data. It has no effect unless detachViews was called before
	 */
	public void attachViews() {
		if (detached) {
			if (!wasPaused) {
				resumeSlideShow();
			}
			if (adapter != null) {
				adapter.onViewsAttached();
				// rebind the side views
				if (rightSlot.view != null) {
					rightSlot.view = adapter.getView(
							ItemSlot.getPosition(rightSlot), rightSlot.view, this);
				}
				if (leftSlot.view != null) {
					leftSlot.view = adapter.getView(ItemSlot.getPosition(leftSlot),
							leftSlot.view, this);
				}
			}
			detached = false;
		}
	}

	/**
	 * Resumes a paused slide show
	 */
	public void resumeSlideShow() {
		slideShowPaused = false;
		resumeIfRunning();
	}

	/**
	 * Detach functions. They can be useful to save memory and stop resources
	 * but it will need a reload of the data to restore views.
	 */
	public void detachViews() {
		if (!detached) {
			wasPaused = slideShowPaused;
			pauseSlideShow();
			cancelAnimator();
			if (adapter != null) {
				offset = 0;
				applyOffset(offset);

				// Recall with method to ensure animation is canceled and
				// layout updated
				requestLayout();

				if (rightSlot.view != null) {
					adapter.recycleView(rightSlot.view, ItemSlot.getViewType(rightSlot));
				}
				if (leftSlot.view != null) {
					adapter.recycleView(leftSlot.view, ItemSlot.getViewType(leftSlot));
				}
				adapter.onViewsDetached();
			}
			detached = true;
		}
	}

	/**
	 * Starts the slide show if it's stopped or paused and the adapter has
	 * items, and notifies the new state to the listener
	 */
	public void startSlideShow() {
		if (!slideShowStarted || slideShowPaused) {
			slideShowStarted = adapter != null && adapter.getCount() > 0;
			resumeSlideShow();
			notifyStateChanged();
		}
	}

	private void removeSlideShowCallbacks() {
		handler.removeCallbacks(slideShowRunnable);
	}

	/**
	 * Stops the slide show immediately
	 */
	public void stopSlideShow() {
		if (slideShowStarted) {
			resetElapsedOffset();
			slideShowStarted = false;
			notifyStateChanged();
		}
		pauseSlideShow();
	}

	/**
	 * The current view sits at l + scroll. The revealed neighbour moves at half speed, so at width
	 * 1000 and scroll 400 the current view is at 400 and the left view at -300.
	 */
	protected void layoutChildren(int l, int t, int r, int b) {
		if (adapter == null) {
			return;
		}
		if (observer.invalidated) {
			// should set information to lay out items properly
			return;
		}

		float scroll = offset * itemWidth;

		// Fix item l position with respect the view
		// left, top, right and bottom proporcionated are relative to the view
		l -= parentLeft;
		t -= getTop();

		if (currentSlot.view != null) {
			if (currentSlot.view.getParent() == null) {
				currentSlot.view.layout(l, t, l + itemWidth, t
						+ itemHeight);
				addViewInLayout(currentSlot.view, getChildCount() - 1,
						LAYOUT_PARAMS, false);
			} else if (needsLayout) {
				currentSlot.view.layout(l, t, l + itemWidth, t
						+ itemHeight);
			}
			currentSlot.view.setX(l + scroll);
		}

		// Only the neighbour being revealed stays attached. At rest both neighbours are removed.
		if (scroll > 0) {
			removeViewSafely(rightSlot.view);
			layoutView(leftSlot.view, l, t);
			if (leftSlot.view != null) {
				leftSlot.view.setX(l + (scroll - itemWidth) * 0.5f);
			}
		} else if (scroll < 0) {
			removeViewSafely(leftSlot.view);
			layoutView(rightSlot.view, l, t);
			if (rightSlot.view != null) {
				rightSlot.view.setX(l + (scroll + itemWidth) * 0.5f);
			}
		} else {
			removeViewSafely(leftSlot.view);
			removeViewSafely(rightSlot.view);
		}
		needsLayout = false;
	}

	/**
	 * Sets listener cancelSlideShowOnTouch
	 *
	 * @param cancelSlideShowOnTouch to set
	 */
	public void setCancelSlideShowOnTouch(boolean cancelSlideShowOnTouch) {
		this.cancelSlideShowOnTouch = cancelSlideShowOnTouch;
	}

	/**
	 * If canceled, releasing the photo before the images swaps it will return to original
	 * position
	 *
	 * @param changeThreshold to set
	 */
	public void setChangeThreshold(float changeThreshold) {
		this.changeThreshold = changeThreshold;
	}

	/**
	 * Sets circular parameter. If set in false, the action to the next photo when the
	 * current is the last has no effect. The same applies to the previous photo when
	 * current is the first.
	 *
	 * @param circular value to set
	 */
	public void setCircular(boolean circular) {
		this.circular = circular;
	}

	/**
	 * Moves the gallery to the item shown at the given elapsed time of the
	 * slide show, keeping the slide show state
	 *
	 * @param duration elapsed time in milliseconds
	 */
	public void setSlideShowPosition(long duration) {
		if (adapter != null) {
			int count = adapter.getCount();
			boolean started = slideShowStarted;
			boolean paused = slideShowPaused;
			// Each item takes its duration plus COLLAPSE_DURATION, and the count starts one
			// transition ahead. With 5000 ms items, 7000 becomes 7900, item 0 subtracts 5900 to
			// leave 2000, and item 1 is selected with 2000 ms already spent.
			long remaining = duration + COLLAPSE_DURATION;
			for (int i = 0; i < count; i++) {
				long itemDuration = adapter.getItemDuration(i);
				if (itemDuration <= 0) {
					itemDuration = slideShowInterval;
				}
				if (remaining < itemDuration) {
					selectItem(i, true);
					// Assigned after selectItem because the stopSlideShow inside it clears
					// offsetElapsedTime.
					offsetElapsedTime = remaining;
					// selecting stops the slide show, restore its state
					slideShowStarted = started;
					slideShowPaused = paused;
					Log.d("testGallery - duration",
							String.format("duration: %d , item %d  offsetElapsedTime: %d",
									duration, i, offsetElapsedTime));
					return;
				}
				remaining -= itemDuration + COLLAPSE_DURATION;
			}
			// A duration past the last item falls back to the first item.
			selectItem(0, true);
			offsetElapsedTime = COLLAPSE_DURATION;
			slideShowStarted = started;
			slideShowPaused = paused;
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	/**
	 * Sets listener to observe the state of the Gallery
	 * See {@link GalleryListener}
	 *
	 * @param galleryListener to set
	 */
	public void setGalleryListener(GalleryListener galleryListener) {
		this.galleryListener = galleryListener;
	}

	@Override
	public void setOnTouchListener(OnTouchListener listener) {
		super.setOnTouchListener(listener);
		touchListener = listener;
	}

	/**
	 * Lets vertical drags on the gallery scroll the given ScrollView
	 *
	 * @param scrollView the parent scroll, or null to remove it
	 */
	public void setParentScroll(ScrollView scrollView) {
		ParentScrollListener listener;
		if (scrollView != null) {
			listener = new ParentScrollListener(scrollView);
		} else {
			listener = null;
		}
		parentScrollListener = listener;
		setOnTouchListener(listener);
	}

	/**
	 * Sets a new RecyclingAdapter, unregister old observers and restart slideShow
	 * if autoStartSlideShow flag is on
	 *
	 * @param adapter the gallery adapter
	 */
	@Override
	public void setAdapter(RecyclingAdapter adapter) {
		removeAllViewsInLayout();
		if (this.adapter != null && this.observer != null) {
			recycleSlot(rightSlot);
			recycleSlot(leftSlot);
			recycleSlot(currentSlot);
			offset = 0;
			clearRecycled();
			this.adapter.unregisterDataSetObserver(this.observer);
		}
		this.adapter = adapter;
		if (this.adapter != null) {
			ensureRecycleStacks();
			this.observer = new AdapterObserver();
			this.adapter.registerDataSetObserver(this.observer);
			this.observer.onChanged();
			if (this.autoStartSlideShow) {
				startSlideShow();
			}
		} else {
			if (recycledViews != null) {
				recycledViews.clear();
			}
			requestLayout();
		}
	}

	/**
	 * While the item is still within its interval, the elapsed time is kept. With an interval of
	 * 5000 paused at 3200, resuming waits 1800 ms.
	 */
	private void computeOffsetElapsed() {
		long currentElapsed = getCurrentElapsedTime();
		if (currentInterval <= currentElapsed)
				offsetElapsedTime = Math.max(
						currentElapsed - currentInterval - UNCOLLAPSE_DURATION, 0);
		else
			offsetElapsedTime = currentElapsed;
	}

	@Override
	public void setSelection(int position) {
	}

	/**
	 * Cancel slide show if flag set to true
	 */
	private void onTouchDown(MotionEvent ev) {
		// Only the first down of a gesture is handled. Later pointers are ignored until onTouchUp.
		if (touchCount > 0)
			return;
		touchCount++;
		cancelAnimator();
		// With cancelSlideShowOnTouch a touch ends a running slide show. Otherwise it only pauses
		// it.
		if (cancelSlideShowOnTouch && slideShowStarted) {
			stopSlideShow();
		} else {
			pauseSlideShow();
		}
		downX = ev.getRawX();
		downY = ev.getRawY();
		if (touchState == TOUCH_STATE_REST) {
			velocity = 0;
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			} else {
				velocityTracker.clear();
			}
			velocityTracker.addMovement(ev);
		}
		if (touchListener != null)
			touchListener.onTouch(this, ev);
		touchState = TOUCH_STATE_DOWN;
	}

	private void detectDrag(MotionEvent ev) {
		if (Math.abs(downX - ev.getRawX()) > touchSlop) {
			touchState = TOUCH_STATE_SCROLLING;
		}
	}

	private void scheduleSlideShow() {
		// The start time is moved back by the time already spent, so the elapsed time includes the
		// time before a pause.
		slideShowStartTime = SystemClock.elapsedRealtime() - offsetElapsedTime;
		currentInterval = getSlideShowInterval();
		handler.postDelayed(slideShowRunnable,
				currentInterval - offsetElapsedTime);
		Log.d("testGallery",
				String.format("  currentInterval: %d offsetElapsedTime: %d",
						currentInterval, offsetElapsedTime));
		resetElapsedOffset();
	}

	/**
	 * Slides to an arbitrary position. An index that is not a neighbour is bound into the right
	 * slot, and swapped tells settleSlide to exchange current and right instead of rotating.
	 */
	private void selectPosition(int index, long duration, boolean animated) {
		if (index == -1) // means not loaded
			return;
		index = findEnabledIndex(index);
		if (index == -1)
			return;
		cancelAnimator();
		stopSlideShow();
		if (index != ItemSlot.getPosition(currentSlot)) {
			if (index == ItemSlot.getPosition(leftSlot)) {
				if (animated) {
					slideToPrevious(duration);
				} else {
					settleSlide(false);
				}
			} else {
				if (index != ItemSlot.getPosition(rightSlot)) {
					swapped = true;
					bindSlot(rightSlot, index);
				}
				if (animated) {
					slideToNext(duration);
				} else {
					settleSlide(true);
				}
			}
		} else {
			if (animated) {
				slideAnimator.setFloatValues(JGGalleryView.this.offset, 0);
				slideAnimator.setDuration(duration).start();
			} else {
				offset = 0;
				applyOffset(offset);
				requestLayout();
			}
		}
	}

	private int findEnabledPosition(int start, boolean forward) {
		if (observer.invalidated || adapter == null) {
			return -1;
		}
		if (adapter.areAllItemsEnabled()) {
			if (forward) {
				start++;
			} else {
				start--;
			}
			return wrapPosition(start);
		}
		// Non-circular mode ends at -1, meaning no enabled item in that direction, and so does a
		// full circle without one.
		int tries = adapter.getCount();
		do {
			if (forward) {
				start++;
			} else {
				start--;
			}
			start = wrapPosition(start);
		} while (start >= 0 && !adapter.isEnabled(start) && --tries > 0); // values < 0
		// indicate the
		// end
		return tries > 0 ? start : -1;
	}

	private int findEnabledIndex(int start) {
		if (observer.invalidated || adapter == null) {
			return -1;
		}
		start = wrapPosition(start);
		return adapter.areAllItemsEnabled()
				|| adapter.isEnabled(start) ? start : -1;
	}

	/**
	 * Corrects only one step out of range: -1 wraps to the last item and count wraps to 0. Without
	 * circular mode, or without items, both give -1.
	 */
	private int wrapPosition(int index) {
		if (index < 0) {
			if (circular) {
				index = adapter.getCount() - 1;
			} else {
				index = -1;
			}
		}
		else if (index >= adapter.getCount()) {
			if (circular && adapter.getCount() > 0) {
				index = 0;
			} else {
				index = -1;
			}
		}
		return index;
	}

	private void notifyItemSelected() {
		if (galleryListener != null) {
			if (currentSlot != null) {
				galleryListener.onItemSelected(ItemSlot.getPosition(currentSlot),
								  ItemSlot.getItem(currentSlot));
			}
		}
	}

	private void notifyStateChanged() {
		if (galleryListener != null) {
			// 0: stopped, 1: paused, 2: running
			int state;
			if (!slideShowStarted) {
				state = 0;
			} else if (slideShowPaused) {
				state = 1;
			} else {
				state = 2;
			}
			galleryListener.onSlideShowStatusChanged(state);
		}
	}

	protected void layoutView(View view, int l, int t) {
		if (view != null) {
			if (view.getParent() == null) {
				addViewInLayout(view, 0, LAYOUT_PARAMS, true);
			} else if (!needsLayout) {
				return;
			}
			view.layout(l, t, l + itemWidth, t + itemHeight);
		}
	}

	/**
	 * Hands the slot view back to the adapter and empties the slot
	 */
	private void recycleSlot(ItemSlot slot) {
		// Position and viewType stay as they were. Only the view and item are released.
		if (slot.view != null) {
			adapter.recycleView(slot.view, ItemSlot.getViewType(slot));
			slot.view = null;
			ItemSlot.setItem(slot, null);
		}
	}

	/**
	 * Clear all stored recycled views by type
	 */
	private void clearRecycled() {
		if (recycledViews != null) {
			for (Stack<View> stack : recycledViews) {
				stack.clear();
			}
		}
	}

	/**
	 * A view of the same type is rebound in place. Otherwise the old view goes onto the stack of
	 * its type and a view of the new type is reused from its own stack. Index -1 empties the slot,
	 * and position is always updated.
	 */
	private void bindSlot(ItemSlot slot, int index) {
		int viewType = (index < 0 ? -1 : adapter.getItemViewType(index));
		if (viewType == ItemSlot.getViewType(slot)) {
			if (viewType != -1) {
				slot.view = adapter.getView(index, slot.view, this);
				ItemSlot.setItem(slot, adapter.getItem(index));
				ItemSlot.setDuration(slot, adapter.getItemDuration(index));
			}
		} else {
			// current view type is not the new one
			if (ItemSlot.getViewType(slot) != -1) {
				removeViewSafely(slot.view);
				if (adapter != null) {
					adapter.recycleView(slot.view, ItemSlot.getViewType(slot));
					// recycledViews is indexed by viewType, so types must lie in
					// 0..getViewTypeCount()-1.
					Stack<View> stack = recycledViews.get(ItemSlot.getViewType(slot));
					stack.push(slot.view);
				}
				slot.view = null;
				ItemSlot.setItem(slot, null);
			}
			if (viewType != -1) {
				Stack<View> stack = recycledViews.get(viewType);
				View recycled;
				if (!stack.isEmpty()) {
					recycled = stack.pop();
				} else {
					recycled = null;
				}
				slot.view = adapter.getView(index, recycled, this);
				ItemSlot.setItem(slot, adapter.getItem(index));
				ItemSlot.setDuration(slot, adapter.getItemDuration(index));
			}
			ItemSlot.setViewType(slot, viewType);
		}
		ItemSlot.setPosition(slot, index);
	}

	/**
	 * Adds no transition time between items. A duration of 0 or less takes slideShowInterval.
	 */
	private long sumDurations(int position) {
		long sum = 0;
		for (int i = 0; i < position; i++) {
			long duration = adapter.getItemDuration(i);
			if (duration <= 0) {
				duration = slideShowInterval;
			}
			sum += duration;
		}
		return sum;
	}

	private void cancelAnimator() {
		if (slideAnimator.isRunning()) {
			slideAnimator.cancel();
		}
	}

	private void resetElapsedOffset() {
		offsetElapsedTime = 0;
	}

	protected void removeViewSafely(View view) {
		if (view != null && view.getParent() != null) {
			removeViewInLayout(view);
		}
	}

	private void resumeIfRunning() {
		if (isSlideShowRunning()) {
			removeSlideShowCallbacks();
			scheduleSlideShow();
		}
	}

	private void measureSlot(ItemSlot slot, int widthMeasureSpec,
			int heightMeasureSpec) {
		if (slot.view != null) {
			slot.view.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Keeps exactly one Stack per view type. It grows or trims the list when the adapter reports a
	 * different count.
	 */
	private void ensureRecycleStacks() {
		int viewTypeCount = adapter.getViewTypeCount();
		int currentLength = 0;
		if (recycledViews == null) {
			recycledViews = new ArrayList<>(viewTypeCount);
		} else {
			currentLength = recycledViews.size();
			recycledViews.ensureCapacity(adapter.getViewTypeCount());
		}
		if (currentLength < viewTypeCount) {
			for (int i = currentLength; i < viewTypeCount; i++) {
				recycledViews.add(new Stack<>());
			}
		} else if (currentLength > viewTypeCount) {
			for (int i = currentLength - 1; i >= viewTypeCount; i--) {
				recycledViews.remove(i);
			}
		}
	}

	/**
	 * A step to the right turns left into the new right slot, and only that slot is rebound to the
	 * item after the new current. The other two keep their views.
	 */
	private void settleSlide(boolean isStepToRight) {
		if (swapped) {
			ItemSlot slot = currentSlot;
			currentSlot = rightSlot;
			rightSlot = slot;
			bindSlot(leftSlot,
					findEnabledPosition(ItemSlot.getPosition(currentSlot), false));
			bindSlot(rightSlot,
					findEnabledPosition(ItemSlot.getPosition(currentSlot), true));
			swapped = false;
		} else {
			ItemSlot slot;
			int pos;
			if (isStepToRight) {
				slot = leftSlot;
				leftSlot = currentSlot;
				currentSlot = rightSlot;
				rightSlot = slot;
				pos = findEnabledPosition(ItemSlot.getPosition(currentSlot), true);
			} else {
				slot = rightSlot;
				rightSlot = currentSlot;
				currentSlot = leftSlot;
				leftSlot = slot;
				pos = findEnabledPosition(ItemSlot.getPosition(currentSlot), false);
			}
			bindSlot(slot, pos);
		}
		offset = 0;
		applyOffset(offset);
		requestLayout();

		notifyItemSelected();
	}

	/**
	 * Calls to the GalleryListener with the values of the views.
	 *
	 * @param offset to calculate scroll of the gallery in pixels
	 */
	private void applyOffset(float offset) {
		if (galleryListener != null) {
			// The listener gets -offset, which is positive while moving toward the next item.
			galleryListener.onScroll(-offset,
							  ItemSlot.getItem(leftSlot),
							  ItemSlot.getItem(currentSlot),
							  ItemSlot.getItem(rightSlot));
		}
	}

	public boolean canSlideNext() {
		return ItemSlot.getPosition(rightSlot) >= 0;
	}

	public boolean canSlidePrevious() {
		return ItemSlot.getPosition(leftSlot) >= 0;
	}

	private void slideToNext(long duration) {
		if (canSlideNext()) {
			removeSlideShowCallbacks();
			cancelAnimator();
			// The current view leaves to the left. onAnimationEnd then makes the right slot
			// current.
			slideAnimator.setFloatValues(offset, CHANGE_PREVIOUS);
			slideAnimator.setDuration(duration).start();
		}
	}

	/**
	 * Sets the current item to the one at the given position, stopping the
	 * slide show.
	 *
	 * @param index the new position where to set the photo
	 * @param isAnimated whether the change is animated
	 */
	public void selectItem(int index, boolean isAnimated) {
		selectPosition(index, COLLAPSE_DURATION, isAnimated);
	}

	public void slideToPrevious(long duration) {
		if (canSlidePrevious()) {
			resetElapsedOffset();
			cancelAnimator();
			removeSlideShowCallbacks();
			slideAnimator.setFloatValues(offset, CHANGE_NEXT);
			slideAnimator.setDuration(duration).start();
		}
	}
}
