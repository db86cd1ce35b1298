package com.melvarex.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.RecyclerView;

// Forwards item clicks and long clicks of a RecyclerView to a listener
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener
{

    public interface OnRecycledItemClickListener
    {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    // Used for capture event and forward it
    private final OnRecycledItemClickListener mListener;
    private final GestureDetectorCompat mGestureDetector;

    // Used for get listView position
    // In each onInterceptTouchEvent, this param will be changed to the item which intercept event
    private View childView;
    private RecyclerView recyclerView;

    public RecyclerItemClickListener(Context context, OnRecycledItemClickListener onRecycledItemClickListener)
    {
        mListener = onRecycledItemClickListener;

        mGestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                // childView is the child under the latest intercepted event, that is, the one
                // under the finger when it lifted.
                if (childView != null && mListener != null) {
                    int position = recyclerView.getChildAdapterPosition(childView);
                    // the view may not be bound to an adapter position
                    if (position != RecyclerView.NO_POSITION)
                    {
                        mListener.onItemClick(childView, position);
                    }
                }

                return super.onSingleTapUp(event);
            }

            @Override
            public void onLongPress(MotionEvent event) {
                // Looks the child up again from this event's coordinates, because later events
                // keep overwriting the field.
                View childView = recyclerView.findChildViewUnder(event.getX(), event.getY());
                if (childView != null && mListener != null) {
                    int position = recyclerView.getChildAdapterPosition(childView);
                    // the view may not be bound to an adapter position
                    if (position != RecyclerView.NO_POSITION)
                    {
                        mListener.onItemLongClick(childView, position);
                    }
                }
                super.onLongPress(event);
            }
        });
    }

    /**
     * Nothing to do, since events are never intercepted.
     */
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event)
    {
        // Make sure update the view in each
        childView = rv.findChildViewUnder(event.getX(), event.getY());
        // Both fields are set before the detector sees the event, because its callbacks read them.
        recyclerView = rv;
        // Send the event to GestureListener
        mGestureDetector.onTouchEvent(event);

        // Returning false never takes over the gesture, so the RecyclerView still scrolls and its
        // children still get touches.
        return false;
    }
}
