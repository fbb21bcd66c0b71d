/*
 * Turns a stream of touch events into a stroke string such as "R-D" and passes it to a
 * GestureCallback. Callers feed every MotionEvent to processTouchEvent. ACTION_DOWN starts
 * tracking. Each ACTION_MOVE that has moved more than scrollThreshold from the last recorded point
 * on either axis records a direction and adds the squared step length to the straight or off-axis
 * total. ACTION_UP reports the string only if straight movement outweighs off-axis movement, then
 * resets all state.
 */
package com.mx.garralia.web.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.mx.brisarex.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class GestureTracker {
	/**
	 * A step is straight when its angle from its main axis is under 15 degrees. For example,
	 * dx=100 with dy=20 gives about 11.3 degrees, which is straight, while dy=30 gives about 16.7
	 * degrees, which is off-axis.
	 */
	private static final double GESTURE_MAX_ANGLE = 15.0;
	private static final String LOGTAG = "MxGestureDetector";
	/**
	 * A smaller move on both axes is ignored and does not advance the reference point, so slow
	 * drags still add up until they cross it.
	 */
	private static int scrollThreshold = 40;
	/**
	 * The dominant axis must exceed this for getScrollDirection to return a direction.
	 */
	public static final int MIN_SCROLL_DISTANCE = 10;
	public static final int SCROLL_LEFT = 1;
	public static final int SCROLL_RIGHT = 0;
	public static final int SCROLL_UNKNOWN = -1;
	public static final int SCROLL_UP = 3;
	public static final int SCROLL_DOWN = 2;
	/**
	 * Holds a copy made with MotionEvent.obtain, since incoming events may be reused. The copy is
	 * recycled before each replacement and on ACTION_UP.
	 */
	private MotionEvent ev;
	private boolean tracking = false;
	private int straightLength = 0;
	private int offAxisLength = 0;
	private GestureCallback listener = null;
	/**
	 * Consecutive repeats are collapsed, so one long rightward drag over many steps records a
	 * single SCROLL_RIGHT.
	 */
	private List<Integer> directions = new ArrayList<Integer>();
	GestureDetector gc = null;

	public GestureTracker(Context context, GestureCallback callback) {
		this.listener = callback;
		gc = new GestureDetector(context, callback);
	}

	public void processTouchEvent(MotionEvent ev) {
		handleTouch(ev);
	}

	public abstract static class GestureCallback extends GestureDetector.SimpleOnGestureListener {
		public abstract void onGesture(String g);
	}

	/**
	 * For example, appending 'R' and then 'U' to an empty buffer gives "R-U".
	 */
	private void appendDirection(StringBuffer sbuild, char direction) {
		if (sbuild.length() > 0) {
			sbuild.append('-');
		}
		sbuild.append(direction);
	}

	private String directionName(int dir) {
		String result = "";
		switch (dir) {
		case SCROLL_RIGHT:
			result = "ScrollRight";
			break;
		case SCROLL_LEFT:
			result = "ScrollLeft";
			break;
		case SCROLL_DOWN:
			result = "ScrollDown";
			break;
		case SCROLL_UP:
			result = "ScrollUp";
			break;
		}
		return result;
	}

	private void handleTouch(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		int distance = 0;
		boolean handled = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			LogUtils.info(LOGTAG, "gesture processTouchEvent:" + event.toString());
			directions.clear();
			ev = MotionEvent.obtain(event);
			tracking = true;
			offAxisLength = 0;
			straightLength = 0;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Moves that arrive before any ACTION_DOWN are ignored.
			if (tracking) {
				float lastX = ev.getX();
				float lastY = ev.getY();
				float dx = Math.abs(x - lastX);
				float dy = Math.abs(y - lastY);
				LogUtils.warn(LOGTAG, "dx:" + dx + " dy:" + dy);
				if (dx > GestureTracker.scrollThreshold || dy > GestureTracker.scrollThreshold) {
					// With a threshold of 40 the dominant axis always exceeds 10, so
					// SCROLL_UNKNOWN appears only when dx equals dy. Such a step counts as
					// off-axis and is left out of the final string.
					int d = getScrollDirection(ev, event);
					LogUtils.warn(LOGTAG, "dir:" + directionName(d));
					switch (d) {
						case SCROLL_RIGHT:
						case SCROLL_LEFT:
							// For left or right, dx is greater than dy and at least 40, so the
							// division never has a zero divisor; the same holds for dy in the
							// vertical case.
							if (Math.toDegrees(Math.atan(dy / dx)) < GESTURE_MAX_ANGLE) {
								handled = true;
							}
							break;
						case SCROLL_UP:
						case SCROLL_DOWN:
							if (Math.toDegrees(Math.atan(dx / dy)) < GESTURE_MAX_ANGLE) {
								handled = true;
							}
							break;
					}

					// This is the squared length, not the length. For example, dx=30 and dy=40 add
					// 2500, so long steps outweigh several short ones.
					distance = (int) (dx * dx + dy * dy);
					if (directions.isEmpty()) {
						directions.add(d);
					} else {
						int lastTrack = directions.get(directions.size() - 1);
						if (d != lastTrack) {
							directions.add(d);
						}
					}
					if (handled) {
						straightLength = straightLength + distance;
					} else {
						offAxisLength = offAxisLength + distance;
					}
					ev.recycle();
					ev = MotionEvent.obtain(event);
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			LogUtils.warn(LOGTAG, "action_up, length:" + offAxisLength + " re:" + straightLength);
			if (listener != null) {
				// The comparison is strict, so a tap with no counted moves, where both totals are
				// 0, reports nothing.
				if (offAxisLength < straightLength) {
					StringBuffer sbuild = new StringBuffer();
					for (int t : directions) {
						switch (t) {
							case SCROLL_RIGHT:
								appendDirection(sbuild, 'R');
								break;
							case SCROLL_LEFT:
								appendDirection(sbuild, 'L');
								break;
							case SCROLL_UP:
								appendDirection(sbuild, 'U');
								break;
							case SCROLL_DOWN:
								appendDirection(sbuild, 'D');
								break;
						}
					}
					LogUtils.warn(LOGTAG, sbuild.toString());
					listener.onGesture(sbuild.toString());
				}
			}
			LogUtils.info(LOGTAG, "gesture processTouchEvent:" + event.toString());
			// State is reset whether or not a gesture was reported.
			directions.clear();
			if (ev != null) {
				ev.recycle();
				ev = null;
			}
			tracking = false;
			offAxisLength = 0;
			straightLength = 0;
		}
		return;
	}

	/**
	 * Compares two points on their dominant axis, where y grows downward, so a positive dy is
	 * SCROLL_DOWN. Equal axes, or movement of 10 or less, give SCROLL_UNKNOWN.
	 */
	public static final int getScrollDirection(MotionEvent first, MotionEvent last) {
		float fX = first.getX();
		float fY = first.getY();
		float lX = last.getX();
		float lY = last.getY();
		int direction = SCROLL_UNKNOWN;
		float dx = lX - fX;
		float dy = lY - fY;
		if (Math.abs(dx) > Math.abs(dy)) {
			if (dx > 0) {
				if (dx > MIN_SCROLL_DISTANCE) {
					direction = SCROLL_RIGHT;
				}
			} else if (dx < 0) {
				if (Math.abs(dx) > MIN_SCROLL_DISTANCE) {
					direction = SCROLL_LEFT;
				}
			}
		} else if (Math.abs(dy) > Math.abs(dx)) {
			if (dy > 0) {
				if (dy > MIN_SCROLL_DISTANCE) {
					direction = SCROLL_DOWN;
				}
			} else if (dy < 0) {
				if (Math.abs(dy) > MIN_SCROLL_DISTANCE) {
					direction = SCROLL_UP;
				}
			}
		}
		return direction;
	}

}
