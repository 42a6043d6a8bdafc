/*
 * SwipeListener turns a fling into onNext or onPrevious only when the fling is mostly horizontal,
 * fast enough and long enough.
 */
package app.viewtools;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listeners shared by the screens.
 */
public class GestureListeners {

    /**
     * Turns a horizontal fling into next (towards the left) or previous (towards the right).
     */
    public abstract static class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        private final int minDistance;
        private final int maxOffPath;
        private final int minVelocity;

        /**
         * Distances in px, velocity in px per second.
         */
        public SwipeListener(int minDistance, int maxOffPath, int minVelocity) {
            this.minDistance = minDistance;
            this.maxOffPath = maxOffPath;
            this.minVelocity = minVelocity;
        }

        public abstract void onNext();

        public abstract void onPrevious();

        @Override
        public boolean onDown(MotionEvent e) {
            // Claims the touch at its start so the gesture detector goes on to report the fling
            // that ends it.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Either event may be null. The vertical drift must stay within maxOffPath, and the
            // horizontal speed, of either sign, must reach minVelocity.
            if (e1 == null || e2 == null || Math.abs(e1.getY() - e2.getY()) > maxOffPath
                    || Math.abs(velocityX) < minVelocity) {
                return false;
            }
            // With minDistance 100, a dx of -150 calls onNext, 150 calls onPrevious and 80 calls
            // neither.
            float dx = e2.getX() - e1.getX();
            if (dx <= -minDistance) {
                onNext();
                return true;
            }
            if (dx >= minDistance) {
                onPrevious();
                return true;
            }
            return false;
        }
    }
}
