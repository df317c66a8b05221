package com.tencent.rtmp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A square outline over the area the camera was asked to focus on.
 */
public class FocusIndicatorView extends View {
   private final Paint mPaint = new Paint();
   private int mLeft = 0;
   private int mTop = 0;
   private int mSize = 0;

   public FocusIndicatorView(Context context) {
      super(context);
      mPaint.setColor(Color.WHITE);
      mPaint.setStyle(Paint.Style.STROKE);
      // A 3 dp stroke, e.g. 9 px at density 3.0.
      mPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
   }

   /**
    * (x, y) is the top-left corner of the focus area in this view's pixels, size its side.
    */
   public void showFocus(int x, int y, int size) {
      mLeft = x;
      mTop = y;
      mSize = size;
      // Made visible on each call; this view never hides itself.
      setVisibility(VISIBLE);
      invalidate();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // Nothing is drawn until showFocus gives a positive size.
      if (mSize > 0) {
         canvas.drawRect(mLeft, mTop, mLeft + mSize, mTop + mSize, mPaint);
      }
   }
}
