/*
 * Adds touch feedback to a vertical scroll view: while a drag moves far enough it dims an optional
 * share button, and on release it restores the button and may tell a listener that the content is
 * near its end. Every event is still passed to ScrollView, so normal scrolling is unchanged.
 */
package com.zalvavex.spinning.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

@SuppressLint("NewApi")
public class MyScrollView extends ScrollView {

   /**
    * Y of the last ACTION_DOWN, truncated to whole pixels by the int cast.
    */
   private float downY = 0;

   private LinearLayout share_btn;

   private MyScrollViewListener listener;





   public LinearLayout getShare_btn() {
      return share_btn;
   }


   public void setShare_btn(LinearLayout share_btn) {
      this.share_btn = share_btn;
   }


   public MyScrollView(Context context) {
      super(context);
   }

   public MyScrollView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   @Override
   public boolean onTouchEvent(MotionEvent ev) {
      int pastY = 20;
      switch (ev.getAction()) {

         case MotionEvent.ACTION_DOWN:
            downY = (int) ev.getY();
            break;

         case MotionEvent.ACTION_MOVE:
            // Fade the share button while the content is being dragged
            if (downY != ev.getX()
                && Math.abs(ev.getY() - downY) > pastY) {
               // Only a fully opaque button is dimmed, so repeated move events leave alpha at 0.2
               // instead of setting it again.
               if (share_btn != null && share_btn.getAlpha() == 1f)
                  share_btn.setAlpha(0.2f);
            }

            break;

         case MotionEvent.ACTION_UP:
            if (share_btn != null) {

               // Restores full opacity on release whether or not the drag dimmed it.
               if (share_btn.getAlpha() != 1f)
                  share_btn.setAlpha(1f);

            }

            // Scrolled to within 200px of the bottom
            if (listener != null)
               if (getScrollY() + getHeight() >= computeVerticalScrollRange() - 200) {

                  // Fires on every release within the 200 px margin, e.g. range 2000 and height
                  // 800 fire from scrollY 1000 on, so a listener may be called repeatedly.
                  listener.scrollToBottom();

               }

            break;

      }

      return super.onTouchEvent(ev);

   }

   public MyScrollViewListener getListener() {
      return listener;
   }

   public void setListener(MyScrollViewListener listener) {
      this.listener = listener;
   }

   /**
    * Set through setListener; with no listener the bottom check is skipped.
    */
   public interface MyScrollViewListener {
      void scrollToBottom();
   }

}
