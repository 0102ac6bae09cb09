package com.ralmetro.ble.libuihelper.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * A ViewGroup support scale and move.
 * This ViewGroup can be easily set like scaleGestureable or Movable, and be recycled.
 * <p>
 * The first method of this class should be called is {@link #recycleViewAndLink(boolean)}, That will prepare the View Pool and  Link Pool;
 * When need create a new View,  use the {@link #createView(int)}<br/>
 * When need create a new Link,  use the {@link #createLink(View, View)}<br/>
 * Don't forget to set the relative position of the View.<br/>
 * Set layout's {@link ViewGroup.LayoutParams} can be set for get the correct position.
 * <p/>
 * Before start create view and link,  must be sure there are no other views added to this ViewGroup.<br/>
 * Most time call {@link #recycleViewAndLink(boolean)} can meet this requirement. But if you touched the View by hand,
 * call the {@link #clearViewAndLinkPool()} will clean the pools. This could avoid some view be recycled.
 * <p/>
 * Then call {@link #setScreenTransform(float, float, float)} for initialize the translation and scale.
 * <p/>
 * Call {@link #setScreenFit(int)} will auto translate children to {@link ScaleLayout}'s center
 * and scale to fit the {@link ScaleLayout}'s size.
 *
 */
public class ScaleLayout extends FrameLayout {
  /**
   * Built in every constructor so touch handling never meets a null detector, whichever
   * constructor inflation uses.
   */
  public ScaleLayout(Context context) {
    super(context);
    scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
  }
  public ScaleLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
  }
  public ScaleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
  }
  Paint linkPaint = null;
  public final ArrayList<ViewLink> links = new ArrayList<ViewLink>();
  final Rect hitRect = new Rect();
  final Rect srcRect = new Rect();
  final Rect dstRect = new Rect();


  @Override
  protected void dispatchDraw(Canvas canvas) {
    // Fitting waits until draw, when our size and the children's layout are known.
    if (fitScreenRequest) {
      fitScreenRequest = false;
      doFitScreen();
    }
    canvas.translate(translateX, translateY);
    canvas.scale(scale, scale);
    // Links are drawn in content space before the children, so views paint over the line ends.
    drawViewLink(canvas);

    super.dispatchDraw(canvas);
  }

  private void drawViewLink(Canvas canvas) {
    // The paint is created once and reused on every draw.
    if (this.linkPaint == null) {
      this.linkPaint = new Paint();
      this.linkPaint.setColor(0xFFFF0000);
      this.linkPaint.setStrokeWidth(5);
    }
    for (ViewLink link : this.links) {
      link.src.getHitRect(this.srcRect);
      int sx = this.srcRect.centerX();
      int sy = this.srcRect.centerY();
      link.dst.getHitRect(this.dstRect);
      int dx = this.dstRect.centerX();
      int dy = this.dstRect.centerY();

      // each end of the line sits on the edge of its rect that faces the other view's center
      int startX;
      if (dx < this.srcRect.left) {
        startX = this.srcRect.left;
      } else if (dx > this.srcRect.right) {
        startX = this.srcRect.right;
      } else {
        startX = sx;
      }

      int startY;
      if (dy < this.srcRect.top) {
        startY = this.srcRect.top;
      } else if (dy > this.srcRect.bottom) {
        startY = this.srcRect.bottom;
      } else if (startX == sx) {
        startY = this.srcRect.bottom;
      } else {
        startY = sy;
      }

      int endX;
      if (sx < this.dstRect.left) {
        endX = this.dstRect.left;
      } else if (sx > this.dstRect.right) {
        endX = this.dstRect.right;
      } else {
        endX = dx;
      }

      int endY;
      if (sy < this.dstRect.top) {
        endY = this.dstRect.top;
      } else if (sy > this.dstRect.bottom) {
        endY = this.dstRect.bottom;
      } else if (endX == dx) {
        endY = this.dstRect.bottom;
      } else {
        endY = dy;
      }

      canvas.drawLine(startX, startY, endX, endY, this.linkPaint);
    }
  }


  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // With an exact size, the first pass sets our size. Otherwise the children are measured again
    // with no limit so they can extend past our bounds, but the size from the first pass is kept.
    boolean exactly = View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY
            && View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY;
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (!exactly) {
      int width = getMeasuredWidth();
      int height = getMeasuredHeight();
      int unspecifiedWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
      int unspecifiedHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
      super.onMeasure(unspecifiedWidthSpec, unspecifiedHeightSpec);
      setMeasuredDimension(width, height);
    }
  }

  /// Scale can work beyond children. so twist the touch event if has scaled
  /// assume the pivots always near the real touch point.
  /// Who absorb this event generally is the children
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    scaleDetector.onTouchEvent(ev);
    float x = ev.getX() - translateX;
    float y = ev.getY() - translateY;
    ev.setLocation(x / scale, y / scale);
    return super.dispatchTouchEvent(ev);
  }

  /// 每个触点处理有几种可能，单指Move,单指Down/Up,单指长按,双指Pinch
  /// 这里等ScaleDetect开始Pinch操作才拦截
  /// 以及 Move 超出了TouchSlop
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    boolean handled = handleMoveAndScale(ev);
    if (handled) {
      Log.i("+++", "-----------------");
      return true;
    } else {
      return super.onInterceptTouchEvent(ev);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Keeps ancestors from taking the gesture; returning true keeps events coming here.
    requestDisallowInterceptTouchEvent(true);
    handleMoveAndScale(ev);
    return true;
  }

  private boolean handleMoveAndScale(MotionEvent ev) {
    boolean handled = false;
    if (ev.getPointerCount() == 1) {
      // Raw screen coordinates are used because ev's location has already been rewritten to
      // content space; raw deltas are not affected by the scale or by translation changing
      // mid-drag.
      int rx = (int) ev.getRawX();
      int ry = (int) ev.getRawY();
      int dx = (int) (rx - downX);
      int dy = (int) (ry - downY);

      int pointerId = ev.getPointerId(0);
      switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN: {
          dragging = false;
          activePointerId = pointerId;
          downX = rx;
          downY = ry;
          Log.i("+++", "DOWN: id= " + pointerId + " x= " + rx + " y= " + ry + " TransX= " + downTransX + " TransY= " + downTransY);
          break;
        }

        case MotionEvent.ACTION_MOVE: {
          Log.i("+++", "Move: id= " + pointerId + " x= " + rx + " y= " + ry + " dx= " + dx + " dy= " + dy);
          // Only the pointer that went down drives a drag, and never while a pinch is running.
          if (activePointerId == pointerId && !scaleDetector.isInProgress()) {
            if (dragging) {
              translateX = downTransX + dx;
              translateY = downTransY + dy;
              invalidate();
              handled = true;
            } else if (dx * dx + dy * dy > touchSlop * touchSlop) {
              dragging = true;
              downX = rx;
              downY = ry;
              downTransX = translateX;
              downTransY = translateY;
            }
          }
          break;
        }

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL: {
          // A click is only a short movement with no pinch in progress that is lifted, not cancelled.
          if (ev.getActionMasked() == MotionEvent.ACTION_UP && dx * dx + dy * dy < touchSlop * touchSlop && !scaleDetector.isInProgress()) {
            performClick();
          }
          break;
        }

      }
    }

    // Returning true from onInterceptTouchEvent takes the gesture away from the children.
    return handled || scaleDetector.isInProgress();
  }

  private float downX;
  private float downY;
  private float downTransX;
  private float downTransY;
  private int activePointerId;
  private boolean dragging = false;
  private ScaleGestureDetector scaleDetector;
  private int touchSlop;

  class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      if (detector.isInProgress()) {
        float preScale = scale;
        float scaleFactor = detector.getScaleFactor();
        scale *= scaleFactor;
        // Scale is held within 0.1 to 5.
        scale = Math.max(0.1f, Math.min(scale, 5.0f));

        if ((preScale != 0.1f || scale != 0.1f) && (preScale != 5f || scale != 5f)) {
          float px = detector.getFocusX();
          float py = detector.getFocusY();
          // Keeps the focus point fixed on screen: new t = p - (p - t) * f. Example: t 0, p 100, f
          // 2 gives t -100, and content point 100 drawn at 100 * 2 - 100 = 100.
          translateX = translateX + (px - translateX) * (1 - scaleFactor);
          translateY = translateY + (py - translateY) * (1 - scaleFactor);
        }
        invalidate();
      }
      return true;
    }
  }

  private float translateX;
  private float translateY;
  private float scale = 1f;

  private boolean fitScreenRequest;
  private int fitScreenPadding;

  private final ArrayList<ViewLink> linkPool = new ArrayList<ViewLink>();
  private final ArrayList<View> viewPool = new ArrayList<View>();

  public void recycleViewAndLink(boolean onlyRecycleLink) {
    int size = links.size();
    linkPool.clear();
    linkPool.ensureCapacity(size);
    // Links from the last round become the pool; older pooled links are dropped.
    linkPool.addAll(links);
    links.clear();

    if (onlyRecycleLink) {
      return;
    }

    size = getChildCount();
    viewPool.clear();
    viewPool.ensureCapacity(size);
    // Children are pooled in reverse, and createView searches from the end, so views are reused in
    // their old child order.
    for (int i = size - 1; i >= 0; i--) {
      viewPool.add(getChildAt(i));
    }
    removeAllViews();
  }

  /**
   * The returned link is not added to links; the caller must add it to have it drawn.
   */
  public ViewLink createLink(View src, View dst) {
    ViewLink link;
    if (!linkPool.isEmpty()) {
      link = linkPool.remove(linkPool.size() - 1);
      link.src = src;
      link.dst = dst;
    } else {
      link = new ViewLink(src, dst);
    }
    return link;
  }

  public View createView(int layoutId) {
    View v = null;
    if (!viewPool.isEmpty()) {
      for (int i = viewPool.size() - 1; i >= 0; i--) {
        v = viewPool.get(i);
        // A tag keyed by the layout id and set to this marks views inflated here from that layout.
        if (v.getTag(layoutId) == this) {
          viewPool.remove(i);
          break;
        }
        v = null;
      }
    }

    if (v == null) {
      // Inflating with this as root but not attached gives the view this layout's params, which
      // the margin cast in the three-argument createView relies on.
      v = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
      v.setTag(layoutId, this);
    }

    addView(v);
    return v;
  }

  /**
   * Create view and add to children list. <br/>
   * By using this method, don't forget {@link #clearViewAndLinkPool()} after handmade ViewGroup change.
   *
   * @param layoutId android layout id
   * @param leftMargin relative position
   * @param topMargin relative position
   * @return the created view
   */
  public View createView(int layoutId, int leftMargin, int topMargin) {
    // A reused view keeps its old params, so both margins are always overwritten here.
    View view = createView(layoutId);
    ((MarginLayoutParams)view.getLayoutParams()).leftMargin = leftMargin;
    ((MarginLayoutParams)view.getLayoutParams()).topMargin = topMargin;
    return view;
  }

  public void clearViewAndLinkPool() {
    viewPool.clear();
    linkPool.clear();
  }

  public void setScreenTransform(float scale, float translateX, float translateY) {
    this.translateX = translateX;
    this.translateY = translateY;
    this.scale = scale;
    this.invalidate();
  }

  public void setScreenFit(int padding) {
    fitScreenRequest = true;
    fitScreenPadding = padding;
    invalidate();
  }

  /**
   * Hit rects are in untransformed layout coordinates, so the box is in content space. Example:
   * box 0..200 by 0..100, layout 400 by 400, padding 0: scale 2, translation (0, 100), so the box
   * center (100, 50) lands on (200, 200).
   */
  private void doFitScreen() {
    int left = 0;
    int top = 0;
    int bottom = 0;
    int right = 0;
    int count = getChildCount();
    if (count > 0) {
      View firstView = getChildAt(0);
      firstView.getHitRect(hitRect);
      left = hitRect.left;
      right = hitRect.right;
      top = hitRect.top;
      bottom = hitRect.bottom;
    }
    for (int i = 1; i < count; i++) {
      View v = getChildAt(i);
      v.getHitRect(hitRect);
      if (hitRect.left < left) {
        left = hitRect.left;
      }
      if (hitRect.right > right) {
        right = hitRect.right;
      }
      if (hitRect.top < top) {
        top = hitRect.top;
      }
      if (hitRect.bottom > bottom) {
        bottom = hitRect.bottom;
      }
    }
    int width = getWidth();
    int height = getHeight();
    int cx = width / 2;
    int cy = height / 2;
    width -= fitScreenPadding * 2;
    height -= fitScreenPadding * 2;
    float sw = width * 1f / (right - left);
    float sh = height * 1f / (bottom - top);
    float scale = Math.min(sw, sh);
    float w = (left + right) * scale;
    float h = (top + bottom) * scale;
    translateX = cx - w / 2;
    translateY = cy - h / 2;
    this.scale = scale;
  }

  public static class ViewLink {
    View src;
    View dst;

    public ViewLink(View src, View dst) {
      this.src = src;
      this.dst = dst;
    }
  }
}
