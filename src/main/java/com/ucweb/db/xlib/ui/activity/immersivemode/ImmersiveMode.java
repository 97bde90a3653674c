package com.ucweb.db.xlib.ui.activity.immersivemode;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.KeyCharacterMap;

import com.ucweb.db.xlib.AppManager;
import com.ucweb.db.xlib.tools.DBLog;

import java.util.ArrayList;

/*
 * Handles activity binding and unbinding.
 */

@TargetApi (Build.VERSION_CODES.KITKAT)
public class ImmersiveMode
{
  // One listener per bound Activity, found by Activity equality.
  private static ArrayList<ActivityListener> listeners;
  private static boolean lowProfile;

  static
  {
    DBLog.v("static");
    listeners = new ArrayList<ActivityListener>();
    // Low profile is on by default; a change takes effect on the next apply().
    lowProfile = true;
    DBLog.v("void");
  }

  /*
   * Binds Immersive Mode to the given Activity.
   */
  public static boolean add (Activity activity)
  {
    boolean succeeded = false;
    DBLog.v("add(" + activity + ")");
    // Needs API 14 or higher and a non-null Activity that is not already bound, so an Activity is
    // never bound twice.
    if ((Build.VERSION.SDK_INT >= 14) && (activity != null) && (listeners != null) && !contains(activity)) {
      if (Build.VERSION.SDK_INT >= 18) {
        // setImmersive is only called on API 18 and above.
        activity.setImmersive(true);
      }
      succeeded = listeners.add(new ActivityListener(activity));
    }
    DBLog.v(succeeded + "");
    return succeeded;
  }

  /*
   * Binds Immersive Mode to the current Activity.
   */
  public static boolean addCurrentActivity ()
  {
    DBLog.v("addCurrentActivity()");
    boolean succeeded = add(AppManager.getAppManager().getCurActivity());
    DBLog.v(succeeded + "");
    return succeeded;
  }

  /*
   * Sets Immersive Mode to all Activities.
   */
  /* package */static void apply ()
  {
    DBLog.v("apply()");
    for (ActivityListener listener : listeners) {
      listener.apply();
    }
    DBLog.v("void");
  }

  /*
   * Unbinds all Activities and clears the list.
   */
  public static boolean clear ()
  {
    DBLog.v("clear()");
    if ((listeners != null) && (listeners.size() > 0)) {
      // Every listener is closed first, and the list is cleared after the loop, so it is not
      // changed while being iterated.
      for (ActivityListener listener : listeners) {
        listener.close();
      }
      listeners.clear();
    }
    // Always true, even when nothing was bound.
    boolean succeeded = true;
    DBLog.v(succeeded + "");
    return succeeded;
  }

  /*
   * Checks if an Activity has Immersive Mode bound to it.
   */
  public static boolean contains (Activity activity)
  {
    DBLog.v("contains(" + activity + ")");
    return (activity != null) && (findListener(activity) != null);
  }

  /*
   * Checks if the current Activity has Immersive Mode bound to it.
   */
  public static boolean containsCurrentActivity ()
  {
    DBLog.v("containsCurrentActivity()");
    boolean contains = contains(AppManager.getAppManager().getCurActivity());
    DBLog.v(contains + "");
    return contains;
  }

  /*
   * Checks if a device has a key.
   */
  public static boolean deviceHasKey (int key)
  {
    return KeyCharacterMap.deviceHasKey(key);
  }

  /*
   * Finds the ActivityListener instance of the given Activity.
   * Returns null on failure.
   */
  private static ActivityListener findListener (Activity activity)
  {
    DBLog.v("findListener(" + activity + ")");
    ActivityListener foundListener = null;
    if ((listeners != null) && (activity != null)) {
      // No early exit, so if there were ever duplicates the last match would win; add() keeps that
      // from happening.
      for (ActivityListener listener : listeners) {
        if (activity.equals(listener.getActivity())) {
          foundListener = listener;
        }
      }
    }
    DBLog.v("" + foundListener);
    return foundListener;
  }

  /*
   * Returns whether the low profile flag is added to the system UI visibility.
   */
  public static boolean isLowProfile ()
  {
    return lowProfile;
  }

  /*
   * Unbinds the given Activity.
   */
  public static boolean remove (Activity activity)
  {
    DBLog.v("remove(" + activity + ")");
    boolean succeeded = false;
    ActivityListener listener = findListener(activity);
    if (listener != null) {
      // Closed before removal so the Window callback and system UI flags are restored.
      listener.close();
      succeeded = listeners.remove(listener);
    }
    DBLog.v(succeeded + "");
    return succeeded;
  }

  /*
   * Unbinds the current Activity.
   */
  public static boolean removeCurrentActivity ()
  {
    DBLog.v("removeCurrentActivity()");
    boolean succeeded = remove(AppManager.getAppManager().getCurActivity());
    DBLog.v(succeeded + "");
    return succeeded;
  }

  /*
   * Sets whether the low profile flag is added to the system UI visibility.
   */
  public static void setLowProfile (boolean lowProfile)
  {
    ImmersiveMode.lowProfile = lowProfile;
  }
}
