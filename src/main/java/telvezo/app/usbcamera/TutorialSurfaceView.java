/*
 * Shows a two-step translucent tutorial overlay: each surfaceChanged or drawTutorial call darkens
 * the surface and draws an info icon with the next hint, first flick then tap, and the third call
 * only marks the tutorial finished.
 */
package telvezo.app.usbcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;

public class TutorialSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
  private boolean finished = false;
  /**
   * 0 and 1 pick the hint drawn on the next call; 2 means both were shown.
   */
  private int step = 0;
  /**
   * Negative until first measured; the size fitted to the flick hint is reused for the tap hint.
   */
  private int textSize = -1;

  public TutorialSurfaceView(Context context) {
    super(context);
    getHolder().setFormat(PixelFormat.TRANSLUCENT);
    getHolder().addCallback(this);
    setFocusable(true);
  }

  private boolean isTooWide(Canvas canvas, String text, int size) {
    Paint paint = new Paint();
    paint.setTextSize((float) size);
    // True when the text is at least as wide as the canvas.
    return !(((float) canvas.getWidth()) > paint.measureText(text));
  }

  public void drawTutorial() {
    if (this.step == 2) {
      // The surface keeps the last hint drawn; nothing clears it here.
      this.finished = true;
      return;
    }
    Canvas canvas = getHolder().lockCanvas();
    Paint p = new Paint();
    p.setColor(Color.BLACK);
    p.setAlpha(192);
    int width = canvas.getWidth();
    int height = canvas.getHeight();
    canvas.drawRect(new Rect(0, 0, width, height), p);
    Bitmap b = BitmapFactory.decodeResource(getContext().getResources(), android.R.drawable.ic_dialog_info);
    canvas.drawBitmap(b, 50.0f, 100.0f, p);
    if (this.textSize < 0) {
      this.textSize = 80;
      String t = getContext().getString(RD.string("desc_flick"));
      // Shrink the text in steps of 10 until the hint fits the width
      while (isTooWide(canvas, t, this.textSize)) {
        if ((this.textSize -= 10) <= 10) {
          break;
        }
      }
    }
    Paint p2 = new Paint();
    switch (this.step) {
    case 0:
      p2.setColor(Color.WHITE);
      p2.setTextSize((float) this.textSize);
      // The baseline sits the icon's height plus 200 px from the top, 50 px from the left like the
      // icon.
      canvas.drawText(getContext().getString(RD.string("desc_flick")), 50.0f, (float) (b.getHeight() + 200), p2);
      break;
    case 1:
      p2.setColor(Color.WHITE);
      p2.setTextSize((float) this.textSize);
      canvas.drawText(getContext().getString(RD.string("desc_tap")), 50.0f, (float) (b.getHeight() + 200), p2);
      break;
    }
    getHolder().unlockCanvasAndPost(canvas);
    // Advances only after a frame is posted, so the next call shows the following hint.
    this.step++;
  }

  public boolean isFinished() {
    return this.finished;
  }

  public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    drawTutorial();
  }

  public void surfaceCreated(@NonNull SurfaceHolder holder) {
  }

  public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
  }
}
