/*
 * Draws a translucent overlay showing one selected action, photo, video or settings, as an icon at
 * the top right and as three circles along the bottom, with the selected circle in white. menuType
 * selects the action; cycleMenuType steps it and redraws, and performMenuAction hands the matching
 * MainActivity menu item to onOptionsItemSelected. Drawing happens only while the controller
 * reports the menu hidden, and surfaceChanged either redraws or clears the surface depending on
 * setReady.
 */
package telvezo.app.usbcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;

public class TransparentMenu extends SurfaceView implements SurfaceHolder.Callback {
  private static final int ICON_MARGIN = 10;
  private static final int ICON_PADDING = 10;
  /**
   * Consecutive values so cycleMenuType can step by one and setMenuType can clamp to the range 1
   * to 3.
   */
  public static final int TYPE_PHOTO = 1;
  public static final int TYPE_VIDEO = 2;
  public static final int TYPE_SETTINGS = 3;
  private MainActivity activity = null;
  /**
   * Field initializers run after the SurfaceView constructor, so getContext already returns the
   * context passed to super.
   */
  private Bitmap cameraIcon = BitmapFactory.decodeResource(getContext().getResources(), android.R.drawable.ic_menu_camera);
  private boolean ready = false;
  private Bitmap settingsIcon = BitmapFactory.decodeResource(getContext().getResources(), android.R.drawable.ic_menu_preferences);
  private CameraController controller = null;
  private Bitmap videoStartIcon = BitmapFactory.decodeResource(getContext().getResources(), RD.drawable("ic_menu_video_start"));
  private Bitmap videoStopIcon = BitmapFactory.decodeResource(getContext().getResources(), RD.drawable("ic_menu_stop"));
  private int menuType;

  /**
   * Registers no holder callback and leaves controller and activity null, so drawMenu draws
   * nothing; menuType stays 0.
   */
  public TransparentMenu(Context context) {
    super(context);
    this.ready = false;
  }

  public TransparentMenu(Context context, CameraController controller) {
    // The view is built on the application context, but the context passed in must be a
    // MainActivity or the cast below throws.
    super(context.getApplicationContext());
    this.ready = false;

    getHolder().setFormat(PixelFormat.TRANSLUCENT);
    getHolder().addCallback(this);
    setFocusable(true);
    this.controller = controller;
    this.activity = (MainActivity)context;

    Matrix matrix = new Matrix();

    // Doubles the system camera and settings icons; the video icons are then stretched to the
    // doubled camera icon size so both video states match the photo icon.
    matrix.postScale(2.0f, 2.0f);
    this.settingsIcon = Bitmap.createBitmap(this.settingsIcon, 0, 0, this.settingsIcon.getWidth(), this.settingsIcon.getHeight(), matrix, true);

    this.cameraIcon = Bitmap.createBitmap(this.cameraIcon, 0, 0, this.cameraIcon.getWidth(), this.cameraIcon.getHeight(), matrix, true);

    this.videoStartIcon = Bitmap.createScaledBitmap(this.videoStartIcon, this.cameraIcon.getWidth(), this.cameraIcon.getHeight(), false);
    this.videoStopIcon = Bitmap.createScaledBitmap(this.videoStopIcon, this.cameraIcon.getWidth(), this.cameraIcon.getHeight(), false);

    this.menuType = TYPE_PHOTO;
  }

  void clearCanvas(Canvas canvas) {
    // Given a canvas, the caller owns and posts it; given null, this locks the holder canvas and
    // posts it itself, doing nothing if the surface cannot be locked.
    boolean needsUnlock = false;
    if (null == canvas) {
      needsUnlock = true;
      canvas = getHolder().lockCanvas();
    }
    if (null != canvas) {
      canvas.drawColor(0, PorterDuff.Mode.CLEAR);
      if (needsUnlock) {
        getHolder().unlockCanvasAndPost(canvas);
      }
    }
  }
  void performMenuAction() {
    MenuItem item = null;
    // Does nothing when the item for the current type is not visible in the activity's menu; for
    // settings, isOwlift picks which of two items is checked and used.
    switch (this.menuType) {
    case TYPE_PHOTO:
      if (!this.activity.isMenuItemVisible(RD.id("menu_take_picture"))) {
        return;
      }
      item = this.activity.getTakePictureItem();
      break;
    case TYPE_VIDEO:
      if (!this.activity.isMenuItemVisible(RD.id("menu_video"))) {
        return;
      }
      item = this.activity.getVideoItem();
      break;
    case TYPE_SETTINGS:
      if (!MainActivity.isOwlift()) {
        if (!this.activity.isMenuItemVisible(RD.id("menu_othersettings_icon"))) {
          return;
        }
        item = this.activity.getOtherSettingsItem();
        break;
      } else if (!this.activity.isMenuItemVisible(RD.id("menu_owliftsettings_icon"))) {
        return;
      } else {
        item = this.activity.getOwliftSettingsItem();
        break;
      }
    }
    // item stays null when menuType is none of the three types, as with 0 from the one-argument
    // constructor.
    if (item != null) {
      this.activity.onOptionsItemSelected(item);
    }
  }

  void drawMenu() {
    // Draws only while the controller reports the menu hidden; otherwise the surface keeps its last
    // content.
    if (this.controller != null && this.controller.isMenuHidden()) {
      Canvas canvas = getHolder().lockCanvas();
      if (canvas != null) {
        CameraController.log("doDraw");
        clearCanvas(canvas);
        int screenWidth = canvas.getWidth();
        int screenHeight = canvas.getHeight();
        boolean isVisible = false;
        Paint paint = new Paint();
        // Icons draw at alpha 128, raised to 192 when the matching menu item is visible, so an
        // unavailable action looks dimmer.
        paint.setAlpha(128);
        Bitmap b = null;
        switch (this.menuType) {
        case TYPE_PHOTO:
          b = this.cameraIcon;
          isVisible = this.activity.isMenuItemVisible(RD.id("menu_take_picture"));
          break;
        case TYPE_VIDEO:
          if (this.controller.isRecording()) {
            b = this.videoStopIcon;
          } else {
            b = this.videoStartIcon;
          }
          isVisible = this.activity.isMenuItemVisible(RD.id("menu_video"));
          break;
        case TYPE_SETTINGS:
          b = this.settingsIcon;
          if (!MainActivity.isOwlift()) {
            isVisible = this.activity.isMenuItemVisible(RD.id("menu_othersettings_icon"));
          } else {
            isVisible = this.activity.isMenuItemVisible(RD.id("menu_owliftsettings_icon"));
          }
          break;
        }
        if (b != null) {
          if (isVisible) {
            paint.setAlpha(192);
          }
          // Right-aligned with a 10 px gap.
          canvas.drawBitmap(b, (float) (screenWidth - (b.getWidth() + ICON_MARGIN)), ICON_PADDING, paint);
          // Circle radius is a sixth of the doubled settings icon width and the gap is 2% of the
          // height; e.g. a 96 px icon on a 1920x1080 surface gives radius 16, gap 21, and centers
          // at x 907, 960 and 1013, y 1043.
          int radius = this.settingsIcon.getWidth() / 6;
          int margin = (screenHeight * 2) / 100;
          int centerX = screenWidth / 2;
          float imageY = (float) (screenHeight - (radius + margin));
          Paint paint2 = new Paint();
          paint2.setColor(Color.WHITE);
          paint2.setAlpha(128);
          Paint normalPaint = new Paint();
          normalPaint.setColor(Color.GRAY);
          normalPaint.setAlpha(192);
          Paint focusPaint = TYPE_PHOTO == this.menuType ? paint2 : normalPaint;
          canvas.drawCircle((float) (centerX - (radius * 2) - margin), imageY, (float) radius, focusPaint);
          canvas.drawCircle(centerX, imageY, (float) radius, TYPE_VIDEO == this.menuType ? paint2 : normalPaint);
          // Reusing the white paint highlights the right circle for settings.
          if (TYPE_SETTINGS == this.menuType) {
            normalPaint = paint2;
          }
          canvas.drawCircle((float) (margin + centerX + (radius * 2)), imageY, (float) radius, normalPaint);
          getHolder().unlockCanvasAndPost(canvas);
        }
      }
    }
  }
  public int getMenuType() {
    return this.menuType;
  }
  /**
   * Clamps instead of wrapping: forward on settings or back on photo leaves the type unchanged and
   * skips the redraw.
   */
  void cycleMenuType(boolean forward) {
    int previousType = this.menuType;
    if (forward) {
      setMenuType(this.menuType + 1);
    } else {
      setMenuType(this.menuType - 1);
    }
    if (previousType != this.menuType) {
      drawMenu();
    }
  }
  void setReady(boolean ready) {
    this.ready = ready;
  }
  public boolean performClick() {
    return super.performClick();
  }
  public void setMenuType(int type) {
    // Out-of-range values clamp, e.g. 0 becomes TYPE_PHOTO and 4 becomes TYPE_SETTINGS.
    if (type <= TYPE_PHOTO) {
      this.menuType = TYPE_PHOTO;
    } else if (type >= TYPE_SETTINGS) {
      this.menuType = TYPE_SETTINGS;
    } else {
      this.menuType = type;
    }
  }

  public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    CameraController.log("surfaceChanged " + this.ready);
    // Before setReady(true) the surface is cleared to transparent instead of drawing the menu.
    if (this.ready) {
      drawMenu();
    } else {
      clearCanvas(null);
    }
  }

  public void surfaceCreated(@NonNull SurfaceHolder holder) {
  }

  public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
  }
}
