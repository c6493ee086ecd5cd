/*
 * Base class for interstitial ad helpers that stores one pending action per instance and runs it
 * at the moment set by the subclass's getState. That moment can be before the ad shows, after it
 * shows, when it cannot show, or at the pause and resume callbacks. runPendingAction runs the
 * action and then clears it. Static state is shared by every helper. A single broadcast receiver,
 * added by registerReceiver and removed by unregisterReceiver, listens for playback state changes.
 * While awaitingPause is set, it keeps the current item from the next Paused broadcast.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

  /**
   * Static, so at most one receiver is registered across all helpers; null means none is
   * registered.
   */
  private static AudioServiceReceiver audioReceiver;

  static Context appContext;

  static boolean awaitingPause = false;

  static boolean paused = false;

  static AudioItem pausedItem;

  boolean isEnabled = true;
  private Runnable pendingAction;

  static void registerReceiver(Context context) {
    // Repeat calls while a receiver exists do nothing, so no duplicate registration delivers each
    // broadcast twice.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.lordatra.pemanggilwaletterbaikdaninap.broadcast.STATE_CHANGED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      context.registerReceiver(audioReceiver, filter);
    }
  }

  /**
   * Unregister the audio receiver.
   * @param context calling context
   */
  static void unregisterReceiver(Context context) {
    if (audioReceiver != null) {
      try {
        context.unregisterReceiver(audioReceiver);
      } catch (IllegalArgumentException e) {
        new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
        e.printStackTrace();
      }
      // Cleared even when unregistering throws, so a later registerReceiver call creates and
      // registers a new receiver.
      audioReceiver = null;
    }
  }

  protected abstract int getState();

  protected abstract boolean prepareShow(Activity activity);

  public final boolean show(Activity activity, Runnable action) {

    // Overwrites any action left by an earlier show call that never ran.
    this.pendingAction = action;

    // The state decides when the pending action runs relative to the ad
    if (getState() == ActionTiming.BEFORE_SHOW) {
      runPendingAction();
      AdLoader.onInterstitialFinished();
    }

    final boolean showing = canShow(activity);

    // In the BEFORE_SHOW case the action has already run and been cleared, so runPendingAction
    // returns at once here.
    if (!showing || getState() == ActionTiming.AFTER_SHOW) {
      runPendingAction();
      AdLoader.onInterstitialFinished();
    }

    return showing;
  }

  protected abstract boolean isLoaded();

  protected abstract boolean canShow(Activity activity);

  protected abstract void load();

  protected void onHidden() {

  }

  protected final void onPause() {
    if (getState() == ActionTiming.ON_PAUSE || getState() == ActionTiming.ON_RESUME) {
      runPendingAction();
    }
    AdLoader.onInterstitialFinished();
  }

  protected final void onResume() {
    if (getState() == ActionTiming.ON_RESUME) {
      runPendingAction();
    }
    AdLoader.onInterstitialFinished();
  }

  private void runPendingAction() {
    if (pendingAction == null) {
      return;
    }

    pendingAction.run();
    // Cleared only after a normal run, so a later trigger in the same cycle, such as onResume
    // after onPause, finds nothing to run.
    pendingAction = null;
  }

  public static class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null && "com.lordatra.pemanggilwaletterbaikdaninap.broadcast.STATE_CHANGED".equals(intent.getAction())) {
        String state = intent.getStringExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.STATE");
        // A missing extra, or one that names no PlaybackState constant, is ignored.
        AudioService.PlaybackState playbackState;
        try {
          playbackState = AudioService.PlaybackState.valueOf(state);
        } catch (IllegalArgumentException | NullPointerException e) {
          return;
        }

        switch (playbackState) {
          case Paused:
            // Only the first Paused broadcast after awaitingPause is set stores the item. The flag
            // is reset so later pauses leave pausedItem unchanged.
            if (awaitingPause) {
              pausedItem = intent.getParcelableExtra("com.lordatra.pemanggilwaletterbaikdaninap.extra.CURRENT_ITEM");
              awaitingPause = false;
            }
            break;
          default:
            break;
        }

      }
    }
  }

}
