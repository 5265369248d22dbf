/*
 * A RecyclerView that sets its adapter to null once it is removed from a window; its three
 * constructors only pass their arguments on to the superclass.
 */
package com.mivorio.dev230101.app298737;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that clears its adapter upon detaching from a window.
  */
public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true removes and recycles the existing item views instead of keeping them for
		// another adapter.
		swapAdapter(null, true);
	}
}
