/*
 * Serves one location or permission request at a time on behalf of NotesUI. getLocation and
 * requestGpsPermission store a pending request id and post work to the UI thread. That work
 * checks, in order, the location manager, the fine-location permission, the providers and the
 * location services, and every outcome goes through sendResult, which posts the status for the
 * pending id and then clears it. While listening, two timer tasks run: a three-minute listening
 * deadline that removes the updates, and a wait deadline of at most ten seconds that shows a wait
 * dialog and ends the request with 5121. Fixes are cached with expiry times, so a repeated request
 * can be answered at once.
 */
package com.pelrara.noteslib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import common.base.app.DialogBuilderHelper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NotesGpsListener implements LocationListener {

  /**
   * Created lazily by getInstance; every caller shares this object.
   */
  static NotesGpsListener instance;

  private final NotesUI ui;
  private LocationManager locationManager;

  /**
   * Bits of stateFlags. STATE_TIMEOUT marks that the first GPS fix has already extended listening.
   * STATE_BLOCKED marks that the user was sent to the location settings, and onProviderEnabled
   * clears it.
   */
  private static final int STATE_LISTENING = 1;
  private static final int STATE_TIMEOUT = 2;
  private static final int STATE_BLOCKED = 4;

  private int stateFlags = 0;
  private final Timer timer;
  private TimerTask listeningTimeoutTask;
  private TimerTask waitTimeoutTask;

  /**
   * 0 means no request is pending; a second request made while this is non-zero gets 5120 and
   * changes nothing.
   */
  private int pendingRequestId;
  Location lastGpsLocation;
  /**
   * Expiry values are on the SystemClock.elapsedRealtime scale and are set by computeExpiry; -1
   * marks an entry that getLastLocation has discarded.
   */
  long lastGpsExpiry;
  Location lastNetworkLocation;
  long lastNetworkExpiry;

  boolean highAccuracy;

  /**
   * Wait deadline in milliseconds, set by getLocation: 9000 by default and never more than 10000.
   */
  private int waitMillis;
  private boolean networkProviderEnabled;

  private NotesGpsListener() {
    this.ui = NotesLib.getInstance().getUi();
    this.timer = new Timer("NotesGpsListenerTimer");
  }

  /**
   * Returns 0 right away; the real status arrives later through sendResult.
   */
  private int postStartListener() {
    ui.runOnUiThread(() -> startListenerImpl());
    return 0;
  }

  @SuppressLint("MissingPermission")
  private synchronized void startListenerImpl() {
    if (!ensureLocationManager())
      return;
    if (!checkFinePermission(false, 0))
      return;
    if (!checkProviders())
      return;

    // When already listening, a valid cached fix answers immediately and pushes the listening
    // deadline out again, with no wait dialog. Without one, the method falls through and waits for
    // the next update.
    if ((stateFlags & STATE_LISTENING) == STATE_LISTENING) {
      Trace.finerIfEnabled("NotesGpsListener::startListener_impl", "STATE_LISTENING");

      // if we have a location, return it and exit
      if (getLastLocation() != null) {
        sendResult(0);
        scheduleListeningTimeout(180000);
        return;
      }
    } else {
      // Code 0 keeps the settings-return branch for 5125 from being taken.
      if (!areLocationServicesAvailable(0))
        return;

      // Cached fixes are cleared, so only updates from this registration can answer the request.
      lastGpsLocation = null;
      lastNetworkLocation = null;

      try {
        try {
          // A minimum time of 0 and a distance of 0 ask for every update the provider produces.
          locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0F, this);
        } catch (IllegalArgumentException e) {
          // if GPS provider is not available for some reason, continue with network
        }
        // The network provider is registered only if checkProviders found it in the provider list.
        if (networkProviderEnabled)
          locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0F, this);
      } catch (Exception e) {
        Trace.finerIfEnabled("NotesGpsListener::startListener_impl", "requestLocationUpdates error: " + e.toString());
        // STATE_LISTENING is not set on this path, so the next request tries to register again.
        sendResult(5120);
        return;
      }

      Trace.finerIfEnabled("NotesGpsListener::startListener_impl", "started");
      stateFlags |= STATE_LISTENING;
    }

    // stop listening after 3 minutes
    scheduleListeningTimeout(180000);

    // wait a user defined period
    scheduleWaitTimeout(waitMillis);
  }

  /**
   * Any earlier deadline is cancelled, so only the most recent one applies. When it fires, the
   * task clears its own field and stops listening.
   */
  private void scheduleListeningTimeout(int timeout) {
    if (null != listeningTimeoutTask) {
      listeningTimeoutTask.cancel();
    }
    listeningTimeoutTask = new TimerTask() {
      @Override
      public void run() {
        Trace.finestIfEnabled("NotesGpsListener::listeningTimerTask", "popped");
        listeningTimeoutTask = null;
        stopListener();
      }
    };
    timer.schedule(listeningTimeoutTask, timeout);
  }

  /**
   * The wait dialog is shown only when no wait task exists, so rescheduling keeps the dialog
   * already on screen. The firing task nulls its field before calling sendResult;
   * cancelWaitTimeout then finds nothing, so the dialog is cleared only once.
   */
  private void scheduleWaitTimeout(int timeout) {
    if (null != waitTimeoutTask) {
      waitTimeoutTask.cancel();
    } else {
      ui.showWaitDialog(0);
    }
    waitTimeoutTask = new TimerTask() {
      @Override
      public void run() {
        waitTimeoutTask = null;
        ui.clearWaitDialog();
        sendResult(5121);
      }
    };
    timer.schedule(waitTimeoutTask, timeout);

  }

  /**
   * Both STATE_LISTENING and STATE_TIMEOUT are cleared, so the first GPS fix of the next session
   * extends the deadline again.
   */
  private synchronized void stopListener() {
    if ((stateFlags & STATE_LISTENING) == STATE_LISTENING) {
      locationManager.removeUpdates(this);
      stateFlags &= ~(STATE_LISTENING | STATE_TIMEOUT);
      Trace.finerIfEnabled("NotesGpsListener::stopListener", "stopped");
    }
  }

  /**
   * The task is read into a local first because the timer thread may null the field.
   */
  private void cancelWaitTimeout() {
    final TimerTask task = waitTimeoutTask;

    if (null != task) {
      task.cancel();
      ui.clearWaitDialog();
      waitTimeoutTask = null;
    }
  }

  /**
   * Code 5125 comes from the settings dialog's OK. If STATE_BLOCKED is still set, the result is
   * true, so checkAndStart sends 0. If onProviderEnabled has already cleared it, the request ends
   * with 5125 for high accuracy or 5126 otherwise. In every other case, low accuracy with a
   * network provider accepts either provider being enabled, and all remaining cases require GPS.
   * On failure the settings dialog is shown, and its buttons decide the status.
   */
  private boolean areLocationServicesAvailable(int errorCode) {
    if (5125 == errorCode) {
      if (0 != (stateFlags & STATE_BLOCKED)) {
        return true;
      } else if (highAccuracy) {
        sendResult(5125);
      } else {
        sendResult(5126);
      }
      return false;
    }

    if (!highAccuracy && networkProviderEnabled) {
      if (isProviderEnabled(LocationManager.GPS_PROVIDER)
          || isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        return true;
      }
    } else if (isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      return true;
    }

    Trace.finerIfEnabled("NotesGpsListener::areLocationServicesAvailable", "LOCATION_DISABLED");
    showLocationDisabledDialog();
    return false;
  }

  /**
   * Returns 0 right away; the status is sent later by checkAndStart.
   */
  private int postLocationCheck() {
    ui.runOnUiThread(() -> checkLocationNow());
    return 0;
  }

  /**
   * ifDisabled is passed to both checks: 5122 stops the permission popup and 5125 takes the
   * settings-return branch. If every check passes, 0 is sent without registering for updates.
   */
  private synchronized void checkAndStart(int ifDisabled) {
    if (!ensureLocationManager())
      return;
    if (!checkFinePermission(true, ifDisabled))
      return;
    if (!checkProviders())
      return;
    if (!areLocationServicesAvailable(ifDisabled))
      return;

    sendResult(0);
  }

  /**
   * The message key depends on whether low accuracy with a network provider applies. OK opens the
   * location settings, sets STATE_BLOCKED and re-runs the checks with 5125. Cancel dismisses the
   * dialog. A dismissal while STATE_BLOCKED is not set ends the request with 5122. If the message
   * lookup returns null, 5122 is sent without any dialog.
   */
  private void showLocationDisabledDialog() {
    String text = null;

    if (!highAccuracy && networkProviderEnabled) {
      text = NotesLib.getInstance().getString("location.disabled");
    } else {
      text = NotesLib.getInstance().getString("location.low_accuracy");
    }

    if (null != text) {
      String txt = NotesLib.getInstance().getString("alert.ok");
      // Built-in labels are used when the string lookups return null.
      String ok = null != txt ? txt : "OK";
      txt = NotesLib.getInstance().getString("alert.cancel");
      String cancel = null != txt ? txt : "Cancel";

      AlertDialog alertDialog = new AlertDialog.Builder(ui.activity)
          .setMessage(text)
          .setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              ui.activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
              Trace.finerIfEnabled("NotesGpsListener::enableLocation",
                  "starting ACTION_LOCATION_SOURCE_SETTINGS");
              stateFlags |= STATE_BLOCKED;
              checkAndStart(5125);
            }
          }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              if ((stateFlags & STATE_BLOCKED) != STATE_BLOCKED) {
                sendResult(5122);
              }
              Trace.finerIfEnabled("NotesGpsListener::enableLocation", "onDismiss");
            }
          }).create();

      DialogBuilderHelper.showDialog(alertDialog);
    } else {
      sendResult(5122);
    }
  }

  static synchronized NotesGpsListener getInstance() {
    if (instance == null)
      instance = new NotesGpsListener();
    return instance;
  }

  /**
   * When permission is denied and a popup is allowed, both location permissions are requested with
   * request code 1, and the answer arrives in onPermissionResult. Otherwise the request ends with
   * 5122. In both cases false stops the caller. startListenerImpl passes false, so a denied
   * permission there ends the request at once.
   */
  private boolean checkFinePermission(boolean systemShowsPopup, int ifDisabled) {
    if (ui.activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
      if (systemShowsPopup && ifDisabled != 5122) {
        ActivityCompat.requestPermissions(ui.activity,
            new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION },
            1);
        Trace.finerIfEnabled("NotesGpsListener::checkPermissions_impl", "Asking to allow location permissions");
      } else {
        Trace.finerIfEnabled("NotesGpsListener::checkPermissions_impl", "LOCATION_PERMISSION_DENIED");
        sendResult(5122);
      }

      return false;
    }
    return true;
  }

  /**
   * networkProviderEnabled records only that the provider is in the list, not that it is switched
   * on. A missing GPS provider fails the check only for high accuracy (5123) or when the network
   * provider is also missing (5124).
   */
  private boolean checkProviders() {
    final List<String> providers = locationManager.getAllProviders();

    networkProviderEnabled = providers.contains(LocationManager.NETWORK_PROVIDER);

    if (!providers.contains(LocationManager.GPS_PROVIDER)) {
      if (highAccuracy) {
        Trace.finerIfEnabled("NotesGpsListener::checkPermissions_impl", "LOCATION_GPS_HIGH_ACCURACY_NOT_SUPPORTED");
        sendResult(5123);
        return false;
      }
      if (!networkProviderEnabled) {
        Trace.finerIfEnabled("NotesGpsListener::checkPermissions_impl", "LOCATION_UNAVAILABLE");
        sendResult(5124);
        return false;
      }
    }

    return true;
  }

  /**
   * The manager is looked up once and kept for later calls.
   */
  private boolean ensureLocationManager() {
    if (null == locationManager) {
      locationManager = (LocationManager) ui.activity.getSystemService(Context.LOCATION_SERVICE);
      if (null == locationManager) {
        Trace.finerIfEnabled("NotesGpsListener::checkPermissions_impl", "LocationManager null");
        sendResult(5120);
        return false;
      }
    }
    return true;
  }

  /**
   * An exception while querying a provider counts as disabled.
   */
  private boolean isProviderEnabled(String provider) {
    boolean enabled = false;

    try {
      enabled = locationManager.isProviderEnabled(provider);
    } catch (Exception e) {
      Trace.finerIfEnabled("NotesGpsListener::isProviderEnabled", "While looking for " + provider + " provider, got: " + e);
    }
    return enabled;
  }

  private void checkLocationNow() {
    checkAndStart(0);
  }

  /**
   * The wait task and dialog are always cancelled, even when no request is pending. Zeroing the id
   * means each request gets at most one status.
   */
  private void sendResult(int status) {
    cancelWaitTimeout();
    if (0 != pendingRequestId) {
      if (0 == status) {
        Trace.finerIfEnabled("NotesGpsListener::sendResult", "OK: " +
            (null == lastGpsLocation ? "null, " : lastGpsLocation.getProvider() + ", time=" + lastGpsLocation.getTime()) +
            (null == lastNetworkLocation ? "null, " : lastNetworkLocation.getProvider() + ", time=" + lastNetworkLocation.getTime()));
      } else {
        Trace.finerIfEnabled("NotesGpsListener::sendResult", "status=" + status);
      }
      NotesLib.getInstance().getUi().postEndDialog(pendingRequestId, status);
      pendingRequestId = 0;
    }
  }

  /**
   * An unexpired GPS fix takes priority; the network fix is used only when high accuracy is off.
   * Expired entries are dropped as they are found. Because the network expiry starts at 0, the
   * network branch returns null until a network fix has been stored.
   */
  Location getLastLocation() {
    if (null != lastGpsLocation) {
      if (SystemClock.elapsedRealtime() < lastGpsExpiry) {
        return lastGpsLocation;
      } else {
        lastGpsLocation = null;
        lastGpsExpiry = -1;
      }
    }

    if (!highAccuracy) {
      if (SystemClock.elapsedRealtime() < lastNetworkExpiry) {
        return lastNetworkLocation;
      } else {
        lastNetworkLocation = null;
        lastNetworkExpiry = -1;
      }
    }

    return null;
  }

  /**
   * Worked values: a timeoutSeconds of -1 keeps 9000 ms, 5 gives 5000 ms, and 30 is capped at
   * 10000 ms.
   */
  int getLocation(int requestId, int timeoutSeconds, boolean highAccuracy) {
    if (0 != this.pendingRequestId) {
      Trace.finerIfEnabled("NotesGpsListener::getLocation", "nested request error, status=5120");
      return 5120;
    }

    // discard GPS location if they want fresh GPS reading
    if (highAccuracy)
      lastGpsLocation = null;

    this.pendingRequestId = requestId;
    this.highAccuracy = highAccuracy;
    waitMillis = 9000;

    if (timeoutSeconds >= 0) {
      waitMillis = timeoutSeconds * 1000;
      if (waitMillis > 10000)
        waitMillis = 10000;
    }

    Trace.finerIfEnabled("NotesGpsListener::getLocation", "wait=" + waitMillis + ", highAccuracy=" + highAccuracy);
    return postStartListener();
  }

  @Override
  public void onLocationChanged(final Location location) {
    Trace.finestIfEnabled("NotesGpsListener::onLocationChanged", location.getProvider() + ", time=" + location.getTime());

    if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
      // on the first GPS fix, keep listening for another 3 minutes
      if ((stateFlags & STATE_TIMEOUT) == 0) {
        synchronized (this) {
          scheduleListeningTimeout(180000);
        }
        stateFlags |= STATE_TIMEOUT;
      }

      lastGpsLocation = location;
      // GPS fixes stay usable for 15 s and network fixes for 60 s, both measured from the time of
      // the fix.
      lastGpsExpiry = computeExpiry(location, 15000L);
      sendResult(0);
      return;
    }

    lastNetworkLocation = location;
    lastNetworkExpiry = computeExpiry(location, 60000L);

    // In high-accuracy mode a network fix is stored but not reported, so the request waits for GPS
    // or for the wait deadline.
    if (!highAccuracy) {
      sendResult(0);
      return;
    }
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

  @Override
  public void onProviderEnabled(String provider) {
    // After the user was sent to the settings, enabling any provider while a request is pending
    // restarts the wait deadline. STATE_BLOCKED is cleared in every case.
    if (pendingRequestId != 0 && (stateFlags & STATE_BLOCKED) == STATE_BLOCKED) {
      Trace.finestIfEnabled("NotesGpsListener::onProviderChanged", provider);
      scheduleWaitTimeout(waitMillis);
    }

    stateFlags &= ~STATE_BLOCKED;
  }

  @Override
  public void onProviderDisabled(String provider) {
  }

  /**
   * Combines the wall-clock age of the fix with the monotonic clock. Example: a fix 4000 ms old
   * with a duration of 15000 expires 11000 ms after the current elapsedRealtime. A fix time in the
   * future counts as age 0.
   */
  long computeExpiry(final Location location, long duration) {
    long age = System.currentTimeMillis() - location.getTime();
    if (age < 0)
      age = 0;
    return SystemClock.elapsedRealtime() + duration - age;
  }

  /**
   * Permission counts as granted only if every entry is granted, and an empty result array counts
   * as granted. Re-checking with 5122 keeps a second popup from being shown.
   */
  void onPermissionResult(String[] permissions, int[] grantedResults) {
    boolean granted = true;

    for (int r : grantedResults) {
      if (r != PackageManager.PERMISSION_GRANTED) {
        granted = false;
        break;
      }
    }

    Trace.finerIfEnabled("NotesGpsListener::onRequestPermissionsResult", "granted=" + (granted ? "true" : "false"));

    if (granted) {
      checkAndStart(5122);
    } else {
      sendResult(5122);
    }
  }

  /**
   * Unlike getLocation, this sets neither the wait time nor the cache, and it never registers for
   * updates. It only runs the checks and reports a status.
   */
  int requestGpsPermission(int requestId, boolean highAccuracy) {
    if (0 != this.pendingRequestId) {
      Trace.finerIfEnabled("NotesGpsListener::requestGPSPermission", "nested request error, status=5120");
      return 5120;
    }
    this.pendingRequestId = requestId;

    Trace.finerIfEnabled("NotesGpsListener::requestGPSPermission", "");
    this.highAccuracy = highAccuracy;

    return postLocationCheck();
  }
}
