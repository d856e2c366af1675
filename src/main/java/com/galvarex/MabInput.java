/*
 * Turns an Android touch event into lists of pointer samples and replays them through native calls
 * on the render thread. onTouchEvent sorts each reported pointer into a move, down, up or cancel
 * list. It then hands all four lists as one QueuedTouches task to the activity's render-thread
 * queue. The task calls the matching native function for each sample, so the native side never
 * runs on the thread that received the event.
 */
package com.galvarex;

import android.view.MotionEvent;

import java.util.ArrayList;

public class MabInput {
	/**
	 * An immutable sample. time is in seconds, not milliseconds.
	 */
	public class Touch {
		public final int id;
		public final float x;
		public final float y;
		public final double time;
		public Touch(int id, float x, float y, double time) {
			this.id = id;
			this.x = x;
			this.y = y;
			this.time = time;		
		}
	}
	
	class QueuedTouches implements Runnable {
		public final ArrayList<Touch> move;
		public final ArrayList<Touch> down;
		public final ArrayList<Touch> up;
		public final ArrayList<Touch> cancel;
		
		public QueuedTouches(ArrayList<Touch> move, ArrayList<Touch> down, ArrayList<Touch> up, ArrayList<Touch> cancel) {
			this.move = move;
			this.down = down;
			this.up = up;
			this.cancel = cancel;
		}
		
		@Override
		public void run() {
			for (Touch touch : move) {
				MabInput.nativeTouchMove(touch.id, touch.x, touch.y, touch.time);
			}
			for (Touch touch : down) {
				MabInput.nativeTouchDown(touch.id, touch.x, touch.y, touch.time);
			}
			for (Touch touch : up) {
				MabInput.nativeTouchUp(touch.id, touch.x, touch.y, touch.time);
			}
			for (Touch touch : cancel) {
				MabInput.nativeTouchCancel(touch.id, touch.x, touch.y, touch.time);
			}
		}
	}
	
	public static native void nativeTouchMove(int id, float x, float y, double time);

	public static native void nativeTouchUp(int id, float x, float y, double time);

	public static native void nativeTouchDown(int id, float x, float y, double time);

	public static native void nativeTouchCancel(int id, float x, float y, double time);

	public boolean onTouchEvent(MotionEvent motionEvent)
	{
		ArrayList<Touch> move = new ArrayList<Touch>();
		ArrayList<Touch> down = new ArrayList<Touch>();
		ArrayList<Touch> up = new ArrayList<Touch>();
		ArrayList<Touch> cancel = new ArrayList<Touch>();
		
		final int action = motionEvent.getActionMasked();
		final int pointerCount = motionEvent.getPointerCount();
		// Event time is in milliseconds; dividing by 1000.0 gives seconds, so 12345 ms becomes
		// 12.345.
		final double time = motionEvent.getEventTime() / 1000.0;
		
		if(action == MotionEvent.ACTION_MOVE) {
			// Batched samples come first, oldest first, each for every pointer, followed by the
			// current positions. For example, 3 history entries with 2 pointers give 8 move
			// touches.
			for (int historyIndex = 0, historySize = motionEvent.getHistorySize(); historyIndex < historySize; ++historyIndex) {
				double historyTime = motionEvent.getHistoricalEventTime(historyIndex) / 1000.0;
				for (int pointerIndex = 0; pointerIndex < pointerCount; ++pointerIndex) {
					int id = motionEvent.getPointerId(pointerIndex);
					float x = motionEvent.getHistoricalX(pointerIndex, historyIndex);
					float y = motionEvent.getHistoricalY(pointerIndex, historyIndex);
					move.add(new Touch(id, x, y, historyTime));
				}
			}
			for (int pointerIndex = 0; pointerIndex < pointerCount; ++pointerIndex) {
				int id = motionEvent.getPointerId(pointerIndex);
				float x = motionEvent.getX(pointerIndex);
				float y = motionEvent.getY(pointerIndex);
				move.add(new Touch(id, x, y, time));
			}
		} else {
			// Only the pointer at the action index is reported, but a cancel ends every pointer.
			final int actionIndex = motionEvent.getActionIndex();

			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				down.add(new Touch(motionEvent.getPointerId(actionIndex), motionEvent.getX(actionIndex), motionEvent.getY(actionIndex), time));
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				up.add(new Touch(motionEvent.getPointerId(actionIndex), motionEvent.getX(actionIndex), motionEvent.getY(actionIndex), time));
				break;

			case MotionEvent.ACTION_CANCEL:
				for (int pointerIndex = 0; pointerIndex < pointerCount; ++pointerIndex) {
					cancel.add(new Touch(motionEvent.getPointerId(pointerIndex), motionEvent.getX(pointerIndex), motionEvent.getY(pointerIndex), time));
				}
				break;
				
			// This action, and any action not listed, queues a task whose four lists are empty.
			case MotionEvent.ACTION_OUTSIDE:
				// not useful
				break;
			}
		}
		
		
		// A task is queued even when every list is empty, and returning true consumes every event
		// that reaches here.
		MabActivity.getInstance().runOnRenderThread(new QueuedTouches(move, down, up, cancel));
		
		return true;
	}
}
