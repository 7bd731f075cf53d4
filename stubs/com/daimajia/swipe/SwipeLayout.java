// Stand-in for the SwipeLayout library (com.daimajia.swipe), which no registry here serves: only
// the members the app calls. The last child is the surface; a horizontal drag on it slides it
// aside and uncovers the view added for that edge (dragging right uncovers the Left view,
// dragging left the Right one). Released past half way it stays open, otherwise it closes. The edge
// views are hidden, and so take no touch, while the surface covers them: closed and not dragged.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.EnumMap;
import java.util.Map;

public class SwipeLayout extends FrameLayout {

    /** LayDown, the only mode here: the edge views lie beneath the surface. */
    public enum ShowMode { LayDown }

    public enum DragEdge { Left, Right }

    private final Map<DragEdge, View> dragViews = new EnumMap<>(DragEdge.class);
    private final int touchSlop;
    private float downX;
    private float downY;
    private float startTranslation;
    private boolean dragging;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode showMode) {
    }

    public void addDrag(DragEdge edge, View view) {
        dragViews.put(edge, view);
        showEdges(surface().getTranslationX() != 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            start(event);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            float dx = Math.abs(event.getRawX() - downX);
            dragging = dx > touchSlop && dx > Math.abs(event.getRawY() - downY);
            if (dragging) getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View surface = surface();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                start(event);
                break;
            case MotionEvent.ACTION_MOVE:
                showEdges(true);
                float x = startTranslation + event.getRawX() - downX;
                surface.setTranslationX(Math.max(-edgeWidth(DragEdge.Right), Math.min(edgeWidth(DragEdge.Left), x)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float now = surface.getTranslationX();
                int open = now > 0 ? edgeWidth(DragEdge.Left) : -edgeWidth(DragEdge.Right);
                surface.setTranslationX(Math.abs(now) * 2 > Math.abs(open) ? open : 0);
                showEdges(surface.getTranslationX() != 0);
                dragging = false;
                break;
        }
        return true;
    }

    private void start(MotionEvent event) {
        downX = event.getRawX();
        downY = event.getRawY();
        startTranslation = surface().getTranslationX();
        dragging = false;
    }

    /** The last child, which slides over the edge views. */
    private View surface() {
        return getChildAt(getChildCount() - 1);
    }

    private void showEdges(boolean show) {
        for (View view : dragViews.values()) {
            view.setVisibility(show ? VISIBLE : INVISIBLE);
        }
    }

    private int edgeWidth(DragEdge edge) {
        View view = dragViews.get(edge);
        return view == null ? 0 : view.getWidth();
    }
}
