/*
 * Reports taps on RecyclerView rows to an ItemClickListener, along with the row's adapter
 * position. Each intercepted touch goes to a GestureDetector. When the detector reports a handled
 * gesture over a child view, the click is delivered and the event is consumed, so the row's own
 * views do not receive it.
 */
package com.caldedex.app.listener;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

	private ItemClickListener listener;
	private GestureDetector gestureDetector;

	public interface ItemClickListener {

		void onItemClick(View view, int position);

	}

	public RecyclerTouchListener(Context context, ItemClickListener listener) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onSingleTapUp(MotionEvent event) {
				// Returning true here makes the detector report true on a tap's up event, and that
				// is when the click fires. A long press suppresses this callback, so it produces
				// no click.
				return true;
			}

			//Override 1 or more methods to detect desired gestures
			@Override
			public boolean onSingleTapConfirmed(MotionEvent event) {
				// The detector invokes this later from its handler, so its result does not reach
				// onInterceptTouchEvent.
				return true;
			}

			@Override
			public void onLongPress(MotionEvent event) {
				super.onLongPress(event);
			}

		});
		this.listener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
		if(recyclerView != null) {
			// Touches between or outside rows find no child and are ignored.
			View childView = recyclerView.findChildViewUnder(event.getX(), event.getY());

			if(childView != null && listener != null && gestureDetector != null && gestureDetector.onTouchEvent(event)) {
				// getChildAdapterPosition can return NO_POSITION (-1) for a row being removed, and
				// the listener receives it unchanged.
				listener.onItemClick(childView, recyclerView.getChildAdapterPosition(childView));

				// Returning true makes RecyclerView send the rest of this gesture to onTouchEvent,
				// which does nothing.
				return true;
			}
		}

		return false;
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

	}

	@Override
	public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {

	}
}
