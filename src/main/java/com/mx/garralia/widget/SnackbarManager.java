/*
 * Builds custom Toast messages and styles them from skin and app color resources. init must run
 * first to store the application context, and the make methods throw RuntimeException while it is
 * missing. makeText inflates R.layout.mx_toast and wraps it in the inner SnackbarToast. It then
 * places the toast at the bottom, using the platform's toast y-offset, applies the default colors,
 * and remembers the toast as currentToast. SnackbarToast writes its text through the TextView with
 * id android.R.id.message, and its show displays nothing unless AppUtils reports the app in the
 * foreground.
 */
package com.mx.garralia.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.garralia.R;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.log.AppUtils;
import com.mx.brisarex.reflect.Reflect;

public class SnackbarManager {
  private SnackbarToast currentToast = null;

  /**
   * Static context shared by every toast this class builds; it stays null until init is called.
   */
  private static Context appContext;

  private static SnackbarManager instance = null;

  private SnackbarManager() {
  }

  /**
   * Creates the single instance lazily on the first call; later calls return the same object.
   */
  public static SnackbarManager getInstance() {
    if (instance == null) {
      instance = new SnackbarManager();
    }
    return instance;
  }

  public static void init(Context context) {
    // The application context is stored rather than the given one, so the static field does not
    // hold on to an Activity.
    appContext = context.getApplicationContext();
  }

  public SnackbarToast makeTextWithLayout(CharSequence text, int duration, int layoutId) {
    if (appContext == null) {
      throw new RuntimeException("mContext must have been initialize");
    }
    return makeTextWithView(text, duration,
        ((LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
            layoutId, null));
  }

  public SnackbarToast makeTextWithView(CharSequence text, int duration, View view) {
    if (appContext == null) {
      throw new RuntimeException("makeText method must have been called");
    }
    // setView must come before setText, because setText writes through messageView, which setView
    // looks up; reversing them would throw NullPointerException.
    SnackbarToast result = new SnackbarToast(appContext);

    result.setView(view);
    result.setText(text);
    result.setDuration(duration);

    return result;
  }

  public SnackbarToast makeText(CharSequence text, int duration) {
    // currentToast is assigned before positionAtBottom and applyDefaultStyle, which style
    // the toast they are called on.
    currentToast = makeTextWithLayout(text, duration, R.layout.mx_toast);
    currentToast.setText(text);
    currentToast.setDuration(duration);
    currentToast.positionAtBottom();
    currentToast.applyDefaultStyle();
    return currentToast;
  }

  public SnackbarToast makeTextFromResource(int resId, int duration) {
    // appContext is read here before any null check, so calling this before init fails with
    // NullPointerException instead of the RuntimeException thrown by the make methods.
    return makeText(appContext.getResources().getText(resId), duration);
  }

  public void showText(String text) {

    if (appContext == null) {
      throw new RuntimeException("context is null");
    }

    this.makeText(text, Toast.LENGTH_SHORT).show();
  }

  public void showTextResource(int resId) {
    showText(appContext.getResources().getString(resId));
  }

  public class SnackbarToast extends Toast {
    private TextView messageView = null;

    public SnackbarToast(Context context) {
      super(context);
    }

    @Override
    public void setView(View view) {
      super.setView(view);
      // The view must contain a TextView with id android.R.id.message; otherwise messageView is
      // null and every text or color setter throws.
      messageView = (TextView) view.findViewById(android.R.id.message);
    }

    @Override
    public void setText(CharSequence str) {
      messageView.setText(str);
    }

    @Override
    public void setText(int resId) {
      // The resource is resolved through the message view's context and then passed to the
      // CharSequence overload.
      setText(messageView.getContext().getText(resId));
    }

    public SnackbarToast setTextColor(int color) {
      messageView.setTextColor(color);
      return this;
    }

    public SnackbarToast setBackgroundColor(int color) {
      getView().setBackgroundColor(color);
      return this;
    }

    public SnackbarToast setTopOffset(int offset) {
      // Centers the toast horizontally at the top, with offset measured in pixels down from the
      // top edge.
      setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, offset);
      return this;
    }

    /**
     * The vertical offset is the platform toast y-offset dimension, converted to pixels through
     * the app context's resources.
     */
    public SnackbarToast positionAtBottom() {
      setGravity(
          Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
          0,
          SnackbarManager.appContext.getResources().getDimensionPixelSize(
              SnackbarManager.this.getToastYOffset()));
      return this;
    }

    public SnackbarToast applyDefaultStyle() {
      // Acts on this toast, whether it was built by makeText or makeTextWithView.
      setTextColor(SkinLoader.getInstance().getColor(
          R.color.snackbar_text_color));
      // The default background color comes straight from the app resources, while the text color
      // comes from SkinLoader; applyRedStyle takes both colors from SkinLoader.
      setBackgroundColor(SnackbarManager.appContext
          .getResources().getColor(R.color.snackbar_bg_color));
      return this;
    }

    public SnackbarToast applyRedStyle() {
      setTextColor(SkinLoader.getInstance().getColor(
          R.color.snackbar_text_color));
      setBackgroundColor(SkinLoader.getInstance().getColor(
          R.color.snackbar_red_bg_color));
      return this;
    }


    @Override
    public void show() {
      // When the app is in the background, the call returns without showing anything and without
      // any error.
      if (AppUtils.isAppForeground()) {
        super.show();
      }
    }

  }


  private int getToastYOffset() {
    // Reads, by reflection, the resource id of the internal toast_y_offset dimension; the result
    // is an id to resolve, not a pixel value.
    return (Integer) Reflect.forName("com.android.internal.R$dimen").getField("toast_y_offset");
  }
}
