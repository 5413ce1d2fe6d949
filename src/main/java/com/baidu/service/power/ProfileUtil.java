/*
 * Static wrappers that read and write device settings through Android system services and the
 * Settings provider, including airplane mode, radios, brightness, timeout, ringer, volume,
 * rotation, location, haptic feedback, animation scales and storage unmounting. Every setter is
 * synchronized on the class, so two setters never run at once within the process; getters are not
 * synchronized. ProfileStateMachine pairs each getter with its setter to decide whether a request
 * changes anything, so both must agree on what counts as on.
 */
package com.baidu.service.power;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.storage.IStorageManager;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.IWindowManager;

import com.android.internal.display.BrightnessSynchronizer;

import java.io.File;

public class ProfileUtil {
    private static final String TAG = "SmartPowerService";
    /**
     * Settings.System key holding the screen-off timeout in milliseconds.
     */
    static final String SCREEN_OFF_TIMEOUT = "screen_off_timeout";

    // normal ringer mode
    public static final int RINGER_MODE_NORMAL = 0;

    // ringer only
    public static final int RINGER_MODE_RINGER_ONLY = 1;

    // vibrate only
    public static final int RINGER_MODE_VIBRATE_ONLY = 2;

    // no sound at all
    public static final int RINGER_MODE_SILENT = 3;


    /**
     * Writes the global airplane flag, then broadcasts the airplane-mode action with a boolean
     * "state" extra for listeners.
     */
    public synchronized static void setAirPlane(Context context, boolean desired) {
        Log.d(TAG, "setAirPlane() desired = " + desired);
        Settings.Global.putInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, (desired) ? 1 : 0);

        // Announce the airplane mode change
        Intent intent = new Intent("android.intent.action.AIRPLANE_MODE");
        intent.putExtra("state", desired);
        context.sendBroadcast(intent);
    }


    /**
     * getInt without a default throws when the setting is missing. Any failure reads as off, which
     * ProfileStateMachine then compares against.
     */
    public static boolean getAirplane(Context context) {
        try {
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON) == 1;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Switches the account-wide master sync flag; the Context argument is not read.
     */
    public synchronized static void setAutoSync(Context context, boolean desired) {
        Log.d(TAG, "setAutoSync() " + desired);
        ContentResolver.setMasterSyncAutomatically(desired);
    }

    public static boolean getAutoSync(Context context) {
        return ContentResolver.getMasterSyncAutomatically();
    }

    public synchronized static void setWifi(Context context, boolean desired) {
        Log.d(TAG, "setWifi(), " + desired);

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(desired);
    }

    /**
     * Enabling counts as on and unknown as off, so a request to turn Wi-Fi on while it is still
     * enabling is taken as already done. Any state outside the five listed returns true.
     */
    public static boolean getWifi(Context ct) {
        WifiManager wifiManager = (WifiManager) ct.getSystemService(Context.WIFI_SERVICE);
        int state = wifiManager.getWifiState();
        switch (state) {
            case WifiManager.WIFI_STATE_ENABLING:
            case WifiManager.WIFI_STATE_ENABLED:
                return true;
            case WifiManager.WIFI_STATE_DISABLING:
            case WifiManager.WIFI_STATE_DISABLED:
            case WifiManager.WIFI_STATE_UNKNOWN:
                return false;
        }
        return true;
    }

    /**
     * Written through TelephonyManager but read back by getMobileData through ConnectivityManager.
     */
    public synchronized static void setMobileData(Context context, boolean enabled) {
        Log.d(TAG, "setMobileData(), " + enabled);
        TelephonyManager telephonyManager =
            (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.setDataEnabled(enabled);
    }

    public static boolean getMobileData(Context context) {
        ConnectivityManager connManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManager.getMobileDataEnabled();
    }

    /**
     * Each call fetches the default adapter. enable and disable are asynchronous, so getBluetooth
     * right afterwards can still report the old state.
     */
    public synchronized static void setBluetooth(Context context, boolean desired) {
        Log.d(TAG, "setBluetooth() " + desired);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (desired) {
            bluetooth.enable();
        } else {
            bluetooth.disable();
        }
    }

    public static boolean getBluetooth(Context context) {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        return bluetooth.isEnabled();
    }

    /**
     * When the device offers automatic brightness, 0 means automatic and only switches the mode.
     * Otherwise a non-negative value is raised to config_screenBrightnessDim, stored in
     * SCREEN_BRIGHTNESS and shown at once as a temporary float brightness. For example, 5 with a
     * minimum of 10 writes 10. Without automatic brightness, 0 takes this second path and is
     * raised to the minimum.
     */
    public synchronized static void setBackLight(Context context, int backlight) {
        Log.d(TAG, "setBacklight() backlight = " +backlight);

        boolean useSoftwareAutoBrightness = context.getResources().getBoolean(
                com.android.internal.R.bool.config_automatic_brightness_available);

        if (backlight == 0 && useSoftwareAutoBrightness) {
            setBackLightMode(context, false);
        } else {
            DisplayManager display = context.getSystemService(DisplayManager.class);
            if (display != null && backlight >= 0) {
                int minimumBacklight = context.getResources().getInteger(
                        com.android.internal.R.integer.config_screenBrightnessDim);
                if (backlight < minimumBacklight) {
                    backlight = minimumBacklight;
                }

                Settings.System.putInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, backlight);

                display.setTemporaryBrightness(Display.DEFAULT_DISPLAY,
                        BrightnessSynchronizer.brightnessIntToFloat(backlight));

                setBackLightMode(context, true);
            }

            // This broadcast and the switch to manual mode run on every non-automatic path,
            // including a negative value or a missing DisplayManager, where no brightness is
            // written.
            Intent currentBrightnessValueChanged = new Intent("com.android.brightness.MODE_BRIGHTNESS_CHANGED");
            context.sendBroadcast(currentBrightnessValueChanged);
            setBackLightMode(context, true);
        }
    }

    /**
     * Returns 0 in automatic mode, matching setBackLight's use of 0, and also returns 0 when the
     * brightness cannot be read.
     */
    public static int getBackLight(Context context) {
        int nowBrightnessValue = 0;
        if (!getBackLightMode(context)) {
            return 0;
        }

        ContentResolver resolver = context.getContentResolver();
        try {
            nowBrightnessValue = android.provider.Settings.System.getInt(resolver,
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nowBrightnessValue;
    }

    /**
     * true selects manual mode and false automatic; each call also broadcasts the brightness-mode
     * action.
     */
    public synchronized static void setBackLightMode(Context context, boolean manual) {
        if (manual) {
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        } else {
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        }

        Intent currentBrightnessValueChanged = new Intent("com.android.brightness.MODE_BRIGHTNESS_CHANGED");
        context.sendBroadcast(currentBrightnessValueChanged);
    }


    /**
     * An unset mode reads as manual.
     */
    public static boolean getBackLightMode(Context context) {
        ContentResolver resolver = context.getContentResolver();
        return android.provider.Settings.System.getInt(resolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) ==
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
    }

    /**
     * The timeout is written unchecked; ProfileStateMachine treats 15000 or less as short.
     */
    public synchronized static void setScreenTimeout(Context context, int timeout) {
        Log.d(TAG, "setScreenTimeout() timeout = " + timeout);

        try {
            Settings.System.putInt(context.getContentResolver(), SCREEN_OFF_TIMEOUT, timeout);
        } catch (NumberFormatException e) {
            return;
        }
    }

    /**
     * Returns 10000 when the key is unset, which ProfileStateMachine counts as short.
     */
    public static int getScreenTimeout(Context context) {
        return Settings.System.getInt(context.getContentResolver(), SCREEN_OFF_TIMEOUT, 10000);
    }

    /**
     * Maps this class's own mode numbers onto AudioManager. RINGER_MODE_RINGER_ONLY only turns
     * ringer vibration off and leaves the ringer mode as it was. Numbers outside 0 to 3 change
     * nothing.
     */
    public synchronized static void setRinger(Context context, int mode) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        switch(mode) {
        case RINGER_MODE_NORMAL:
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            break;
        case RINGER_MODE_RINGER_ONLY:
            audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
            break;
        case RINGER_MODE_VIBRATE_ONLY:
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            break;
        case RINGER_MODE_SILENT:
            audioManager.setRingerMode((AudioManager.RINGER_MODE_SILENT));
            break;
        default:
            break;
        }
    }

    /**
     * True only in vibrate mode; silent and normal both read false.
     */
    public static boolean getVibrate(Context context) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
    }

    /**
     * Sets one level on seven streams, passing flag 0 so no volume UI is requested. The level is
     * passed on unchanged.
     */
    public synchronized static void setSound(Context context, int level) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_DTMF, level, 0);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
        am.setStreamVolume(AudioManager.STREAM_ALARM, level, 0);
        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, level, 0);
        am.setStreamVolume(AudioManager.STREAM_RING, level, 0);
        am.setStreamVolume(AudioManager.STREAM_SYSTEM, level, 0);
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, level, 0);
    }

    /**
     * Reports only the ring stream, so it reflects setSound's level only while the other streams
     * still hold that level.
     */
    public static int getSound(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am.getStreamVolume(AudioManager.STREAM_RING);
    }

    public synchronized static void setAutoRotate(Context context, boolean enable) {
    	Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enable ? 1 : 0);
      }

	/**
	 * Auto-rotate is the accelerometer rotation flag, and an unset value reads as off.
	 */
	public static boolean getAutoRotate(Context context) {
	    return Settings.System.getInt(context.getContentResolver(),
	    		Settings.System.ACCELEROMETER_ROTATION, 0) != 0;
	}

   public synchronized static void setUnmountSd(Context context, boolean isFinish) {
       // Does nothing when the mount service or the volume at /mnt/sdcard is not available;
       // failures are only printed. Volumes are unmounted by id.
       IBinder service = ServiceManager.getService("mount");
       StorageVolume volume = context.getSystemService(StorageManager.class)
               .getStorageVolume(new File("/mnt/sdcard"));
       if (service != null && volume != null) {
           IStorageManager mountService = IStorageManager.Stub.asInterface(service);
           try {
               mountService.unmount(volume.getId());
           } catch (RemoteException e) {
               e.printStackTrace();
           }
       }
   }

  public synchronized static void enableGPS(Context ct, boolean isEnable) {
      Log.d(TAG, "enableGPS() " + isEnable);
      // SDK 35 no longer switches single providers; GPS goes with the location setting.
      ct.getSystemService(LocationManager.class).setLocationEnabledForUser(isEnable, Process.myUserHandle());
  }

  /**
   * Reads the GPS provider alone while enableGPS switches location as a whole, so
   * ProfileStateMachine compares requests against the GPS provider's state.
   */
  public static boolean getGPS(Context ct) {
      return ct.getSystemService(LocationManager.class).isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

   /**
    * Writes the haptic feedback flag; getSoundEffects reads the same key, with unset meaning off.
    */
   public synchronized static void enableSoundEffects(Context ct, boolean isEnable) {
       ContentResolver cr = ct.getContentResolver();
       Settings.System.putInt(cr, Settings.System.HAPTIC_FEEDBACK_ENABLED, isEnable ? 1 : 0);
   }

   public static boolean getSoundEffects(Context ct) {
       ContentResolver cr = ct.getContentResolver();
       return Settings.System.getInt(cr, Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0;
   }

   /**
    * @param index 0 for window_animation_scale; 1 for transition_animation_scale
    * @param current scale value of animation
    */ 
     public synchronized static void operateAnimations(int index, float current) {
         
         float[] animationScales = getOperateAnimations();
         
         // Skips the write when both the stored scale at index and the new one are above zero.
         // Going from 1.0 to 0.5 does nothing, while 1.0 to 0 or 0 to 1.0 is written. An index
         // past the returned array throws ArrayIndexOutOfBoundsException.
         if (animationScales[index] > 0.0f&&
             current > 0.0f) {
             return;
         }
         
         try {
             IWindowManager windowManager = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
             // A RemoteException is swallowed, so the caller cannot tell whether the scale
             // changed.
             windowManager.setAnimationScale(index, current);
         } catch (RemoteException e) {
         }
     }
     
     /**
      * Starts with two zeros and keeps them if the window manager call throws RemoteException, so
      * a failed read looks like both animations are off.
      */
     public static float[] getOperateAnimations() {
         float[] animationScales = new float[2];
         try {
             IWindowManager windowManager = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
             animationScales = windowManager.getAnimationScales();
         } catch (RemoteException e) {
         }
         
         return animationScales;
     }

   // CPU frequency control is not implemented.
   public synchronized static void downCpuFreq(Context ct, boolean enabled) {
   }
}
