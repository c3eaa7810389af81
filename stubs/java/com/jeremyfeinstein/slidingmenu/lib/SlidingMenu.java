// Stand-in for the SlidingMenu library's SlidingMenu: the content with a left menu and a right (secondary) menu shown over it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private final FrameLayout content, menu, secondaryMenu;
    private int mode = LEFT;
    private int behindWidth = -1, behindOffset;
    // Kept as given; the stand-in shows the menus without sliding, shadow or fading.
    boolean slidingEnabled = true;
    float scrollScale, fadeDegree;
    int shadowWidth;
    private OnOpenListener openListener, secondaryOpenListener;
    private OnCloseListener closeListener;

    public SlidingMenu(Context context) {
        super(context);
        content = addFrame(true);
        menu = addFrame(false);
        secondaryMenu = addFrame(false);
        applyLayout();
    }

    private FrameLayout addFrame(boolean visible) {
        FrameLayout frame = new FrameLayout(getContext());
        frame.setVisibility(visible ? VISIBLE : GONE);
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return frame;
    }

    private static void setChild(FrameLayout frame, View view) {
        frame.removeAllViews();
        frame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContent(View view) {
        setChild(content, view);
    }

    public void setMenu(View view) {
        setChild(menu, view);
    }

    public void setSecondaryMenu(View view) {
        setChild(secondaryMenu, view);
    }

    public void setSecondaryMenu(int layout) {
        setSecondaryMenu(LayoutInflater.from(getContext()).inflate(layout, null));
    }

    /** LEFT or RIGHT: where the menu sits; LEFT_RIGHT: menu on the left, secondary menu on the right. */
    public void setMode(int mode) {
        this.mode = mode;
        applyLayout();
    }

    public void setBehindWidth(int pixels) {
        behindWidth = pixels;
        applyLayout();
    }

    public void setBehindWidthRes(int dimenRes) {
        setBehindWidth(getResources().getDimensionPixelSize(dimenRes));
    }

    /** The strip of content left in view beside an open menu whose width is not set. */
    public void setBehindOffsetRes(int dimenRes) {
        behindOffset = getResources().getDimensionPixelSize(dimenRes);
        applyLayout();
    }

    public void setShadowWidthRes(int dimenRes) {
        shadowWidth = getResources().getDimensionPixelSize(dimenRes);
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public void setBehindScrollScale(float scale) {
        scrollScale = scale;
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    private void applyLayout() {
        place(menu, mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT);
        place(secondaryMenu, Gravity.RIGHT);
    }

    private void place(FrameLayout frame, int gravity) {
        LayoutParams params = new LayoutParams(behindWidth >= 0 ? behindWidth : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, gravity);
        if (behindWidth < 0) {
            params.leftMargin = gravity == Gravity.RIGHT ? behindOffset : 0;
            params.rightMargin = gravity == Gravity.LEFT ? behindOffset : 0;
        }
        frame.setLayoutParams(params);
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setSecondaryOnOpenListner(OnOpenListener listener) {
        secondaryOpenListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public boolean isMenuShowing() {
        return menu.getVisibility() == VISIBLE || secondaryMenu.getVisibility() == VISIBLE;
    }

    public boolean isSecondaryMenuShowing() {
        return secondaryMenu.getVisibility() == VISIBLE;
    }

    /**
     * The animate flag is ignored and the menu is shown over the content at once, unlike
     * SlidingMenu, which slides the content aside to uncover the menu lying behind it.
     */
    public void showMenu(boolean animate) {
        show(menu, secondaryMenu, openListener);
    }

    public void showSecondaryMenu(boolean animate) {
        show(secondaryMenu, menu, secondaryOpenListener);
    }

    private void show(FrameLayout shown, FrameLayout other, OnOpenListener listener) {
        if (shown.getVisibility() == VISIBLE) {
            return;
        }
        other.setVisibility(GONE);
        shown.setVisibility(VISIBLE);
        if (listener != null) {
            listener.onOpen();
        }
    }

    /**
     * Hides both menus at once with no animation, unlike SlidingMenu, which slides the content
     * back over them.
     */
    public void showContent(boolean animate) {
        if (!isMenuShowing()) {
            return;
        }
        menu.setVisibility(GONE);
        secondaryMenu.setVisibility(GONE);
        if (closeListener != null) {
            closeListener.onClose();
        }
    }

    public void toggle(boolean animate) {
        if (isMenuShowing()) {
            showContent(animate);
        } else {
            showMenu(animate);
        }
    }
}
