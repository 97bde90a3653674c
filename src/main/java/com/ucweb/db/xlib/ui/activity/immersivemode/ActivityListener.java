/*
 * Keeps an Activity's system UI in immersive mode by wrapping its window callback and re-applying
 * visibility flags. The constructor saves the window's existing Window.Callback, installs itself
 * in its place, registers for application lifecycle events and, on the UI thread, subscribes to
 * system UI visibility changes before the first apply(). The Window.Callback methods forward to
 * the saved callback, while a resume, a visibility change and a regained focus each lead to
 * apply() again. close() unregisters, restores the saved callback and writes back the visibility
 * captured at construction; ImmersiveMode creates these listeners and closes them.
 */
package com.ucweb.db.xlib.ui.activity.immersivemode;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.ucweb.db.xlib.tools.DBLog;

/*
 * Listens to an Activity and maintains Immersive Mode settings.
 */

@TargetApi (Build.VERSION_CODES.KITKAT)
public class ActivityListener implements Window.Callback, Application.ActivityLifecycleCallbacks, View.OnSystemUiVisibilityChangeListener
{
  // Bound Activity, returned by getActivity() so ImmersiveMode can match a listener to its
  // Activity.
  private Activity activity;
  // Callback the window had before this listener took its place; forwarded events go here, and
  // close() puts it back on the window.
  private Window.Callback callback;
  private View decorView;
  // Base visibility bits captured at construction, which stay 0 below API 16; apply() ORs its
  // flags onto them and close() restores them.
  private int visibility;
  private Window window;

  /*
   * Binds this listener to the given Activity.
   */
  public ActivityListener (Activity activity)
  {
    DBLog.v("ImmersiveListener");
    this.activity = activity;
    if (activity != null) {
      {
        // Lifecycle callbacks are registered application-wide, so onActivityResumed runs for every
        // Activity of the app, not only the bound one.
        Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(this);
      }
      window = activity.getWindow();
      if (window != null) {
        // Read before setCallback(this) replaces it, so the forwarding methods still have the
        // earlier callback to delegate to.
        callback = window.getCallback();
        window.setCallback(this);
        decorView = window.getDecorView();
        if (decorView != null) {
          if (Build.VERSION.SDK_INT >= 16) {
            // Keeps only the bits of the current flags that fall in mask 0x0505, as the base for
            // apply() and the value close() restores.
            visibility = (decorView.getSystemUiVisibility() & 0x0505);
          }
          // Runs at once when already on the UI thread, otherwise it is queued there, so the
          // listener and the first apply() may take effect after the constructor returns.
          activity.runOnUiThread(new Runnable()
          {
            @Override public void run ()
            {
              decorView.setOnSystemUiVisibilityChangeListener(ActivityListener.this);
              apply();
            }
          });
        }
      }
    }
    DBLog.v("ctor");
  }

  /*
   * Sets immersive mode to the bound Activity.
   */
  public void apply ()
  {
    DBLog.v("apply()");
    if (decorView != null) {
      // Flags are added cumulatively by API level: on API 19 with low profile on, the result is
      // the base OR low profile, layout stable, immersive sticky, layout hide navigation and hide
      // navigation; below API 14 only the base is set.
      int systemUiVisibility = visibility;
      if (Build.VERSION.SDK_INT >= 14) {
        if (ImmersiveMode.isLowProfile()) {
          systemUiVisibility |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        if (Build.VERSION.SDK_INT >= 16) {
          systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
          if (Build.VERSION.SDK_INT >= 19) {
            systemUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            
          }
        }
      }
      decorView.setSystemUiVisibility(systemUiVisibility);
    }
    DBLog.v("void");
  }

  /*
   * Unbinds this listener from the Activity.
   */
  public void close ()
  {
    DBLog.v("close()");
    if (activity != null) {
      {
        Application application = activity.getApplication();
        application.unregisterActivityLifecycleCallbacks(this);
      }
      if (window != null) {
        // Restores the saved callback so the window stops routing its events through this
        // listener.
        window.setCallback(callback);
        if (decorView != null) {
          // Runs later on the UI thread; the visibility listener is removed first so the final
          // setSystemUiVisibility cannot trigger apply() again, and the base captured at
          // construction is written last, replacing the flags apply() just set.
          decorView.post(new Runnable()
          {

            @Override public void run ()
            {
              decorView.setOnSystemUiVisibilityChangeListener(null);
              apply();
              decorView.setSystemUiVisibility(visibility);
            }

          });
        }
      }
    }
    DBLog.v("void");
  }

  // Each dispatch method returns false when there is no saved callback, so the event counts as not
  // consumed.
  @Override public boolean dispatchGenericMotionEvent (MotionEvent event)
  {
    return (callback != null) ? callback.dispatchGenericMotionEvent(event) : false;
  }

  @Override public boolean dispatchKeyEvent (KeyEvent event)
  {
    return (callback != null) ? callback.dispatchKeyEvent(event) : false;
  }

  @Override public boolean dispatchKeyShortcutEvent (KeyEvent event)
  {
    return (callback != null) ? callback.dispatchKeyShortcutEvent(event) : false;
  }

  @Override public boolean dispatchPopulateAccessibilityEvent (AccessibilityEvent event)
  {
    return (callback != null) ? callback.dispatchPopulateAccessibilityEvent(event) : false;
  }

  @Override public boolean dispatchTouchEvent (MotionEvent event)
  {
    return (callback != null) ? callback.dispatchTouchEvent(event) : false;
  }

  @Override public boolean dispatchTrackballEvent (MotionEvent event)
  {
    return (callback != null) ? callback.dispatchTrackballEvent(event) : false;
  }

  public Activity getActivity ()
  {
    return activity;
  }

  @Override public void onActionModeFinished (ActionMode mode)
  {
    callback.onActionModeFinished(mode);
  }

  @Override public void onActionModeStarted (ActionMode mode)
  {
    callback.onActionModeStarted(mode);
  }

  @Override public void onActivityCreated (Activity activity, Bundle savedInstanceState)
  {
  }

  @Override public void onActivityDestroyed (Activity activity)
  {
  }

  @Override public void onActivityPaused (Activity activity)
  {
  }

  // The activity argument is not compared with the bound one, so the flags are re-applied whenever
  // any Activity of the app resumes.
  @Override public void onActivityResumed (Activity activity)
  {
    apply();
  }

  @Override public void onActivitySaveInstanceState (Activity activity, Bundle outState)
  {
  }

  @Override public void onActivityStarted (Activity activity)
  {
  }

  @Override public void onActivityStopped (Activity activity)
  {
  }

  @Override public void onAttachedToWindow ()
  {
    callback.onAttachedToWindow();
  }

  @Override public void onContentChanged ()
  {
    callback.onContentChanged();
  }

  @Override public boolean onCreatePanelMenu (int featureId, Menu menu)
  {
    return (callback != null) ? callback.onCreatePanelMenu(featureId, menu) : false;
  }

  @Override public View onCreatePanelView (int featureId)
  {
    return (callback != null) ? callback.onCreatePanelView(featureId) : null;
  }

  @SuppressLint ("MissingSuperCall") @Override public void onDetachedFromWindow ()
  {
    if (callback != null) {
      callback.onDetachedFromWindow();
    }
  }

  @Override public boolean onMenuItemSelected (int featureId, MenuItem item)
  {
    return (callback != null) ? callback.onMenuItemSelected(featureId, item) : false;
  }

  @Override public boolean onMenuOpened (int featureId, Menu menu)
  {
    return (callback != null) ? callback.onMenuOpened(featureId, menu) : false;
  }

  @Override public void onPanelClosed (int featureId, Menu menu)
  {
    callback.onPanelClosed(featureId, menu);
  }

  @Override public boolean onPreparePanel (int featureId, View v, Menu menu)
  {
    return (callback != null) ? callback.onPreparePanel(featureId, v, menu) : false;
  }

  @Override public boolean onSearchRequested ()
  {
    return (callback != null) ? callback.onSearchRequested() : false;
  }

  // The parameter shadows the field and is only logged; apply() rebuilds the flags from the
  // captured base, so whatever visibility the system just reported is overwritten.
  @Override public void onSystemUiVisibilityChange (final int visibility)
  {
    DBLog.v("onSystemUiVisibilityChange(" + visibility + ")");
    apply();
    DBLog.v("void");
  }

  @Override public void onWindowAttributesChanged (WindowManager.LayoutParams attrs)
  {
    callback.onWindowAttributesChanged(attrs);
  }

  // The saved callback sees the focus change first; on focus gain, apply() is posted to the decor
  // view to run again after 1000 ms.
  @Override public void onWindowFocusChanged (boolean hasFocus)
  {
    DBLog.v("onWindowFocusChanged(" + hasFocus + ")");
    callback.onWindowFocusChanged(hasFocus);
    if (hasFocus && (decorView != null)) {
      decorView.postDelayed(new Runnable()
      {
        @Override public void run ()
        {
          apply();
        }
      }, 1000);
    }
    DBLog.v("void");
  }

  @Override public ActionMode onWindowStartingActionMode (ActionMode.Callback callback)
  {
    // The parameter named callback shadows the field, so this.callback is needed to reach the
    // saved window callback.
    return (this.callback != null) ? this.callback.onWindowStartingActionMode(callback) : null;
  }

  @Override public ActionMode onWindowStartingActionMode (ActionMode.Callback callback, int type)
  {
    return (this.callback != null) ? this.callback.onWindowStartingActionMode(callback, type) : null;
  }

  @Override public boolean onSearchRequested (android.view.SearchEvent searchEvent)
  {
    return (callback != null) ? callback.onSearchRequested(searchEvent) : false;
  }
}
