/*
 * Gathers the SharedPreferences file names, the keys stored in them, a prefix for per-app file
 * names, a version number and three category codes paired with file names, all as interface
 * constants and so implicitly public, static and final. The config classes open COMMON_SETTINGS in
 * private mode and keep the app start and app fallback JSON text under PREF_APP_START and
 * PREF_APP_FALLBACK. Each value is matched as an exact, case-sensitive string, so changing one
 * detaches code from data already saved under the old name.
 */
package com.norrelio.adapi.android;

public interface AdapiPreferences
{
  /** Broadcast message threw by Norrelio Player */
  public final static String ACTION_NOTIFY = "com.norrelio.player.ACTION_NOTIFY";
  
  /**
   * These are names of SharedPreferences files, as opposed to the PREF_ keys read inside them;
   * COMMON_SETTINGS is the file holding the app start and app fallback JSON.
   */
  public final static String COMMON_SETTINGS = "adapi_servlet";
  public final static String MEDIA_LIST = "adapi_media_list";
  public final static String IMPORT_CONFIG = "adapi_import_config";
  public final static String HARDWARE_SETTINGS = "adapi_hardware_settings";
  
  public final static String PREF_VERSION  = "version";
  public final static String PREF_HARDWARE_SERIAL_PREFIX  = "serial";
  public final static String PREF_MEDIA_ID_DEFAULT  = "default";
  public final static String PREF_APP_START = "app_start";
  public final static String PREF_APP_FALLBACK = "app_fallback";
  public final static String PREF_EXPANSION_AUTOFORMAT  = "autoformat";
  
  /**
   * Per-app file names are this prefix plus a package name or label, so APP_SETTINGS_PLAYER is
   * adapi_app_settings_key_com.norrelio.player; a new entry must be built the same way to sit
   * beside these.
   */
  public final static String APP_SETTINGS_PREFIX = "adapi_app_settings_key_";
  public final static String APP_SETTINGS_WEBPLAYER = APP_SETTINGS_PREFIX + "com.automatic.webplayer";
  public final static String APP_SETTINGS_PLAYER = APP_SETTINGS_PREFIX + "com.norrelio.player";
  public final static String APP_SETTINGS_CONSOLE = APP_SETTINGS_PREFIX + "com.norrelio.console";

  /** @deprecated */
  public final static String APP_SETTINGS_EASYPLAY = APP_SETTINGS_PREFIX + "com.norrelio.easyPlay";
  
  public final static String APP_SETTINGS_PUBLIC = APP_SETTINGS_PREFIX + "public";
  
  /**
   * These two keys equal the suffixes after APP_SETTINGS_PREFIX in APP_SETTINGS_PUBLIC and
   * APP_SETTINGS_CONSOLE, so prefix plus key rebuilds those file names.
   */
  public final static String PREF_APP_SETTINGS_KEY_PUBLIC = "public";
  public final static String PREF_APP_SETTINGS_KEY_CONSOLE = "com.norrelio.console";
  
  /** @deprecated */
  public final static String PREF_EASYPLAY_INTERVAL  = "interval";
  
  /** @deprecated */
  public final static String PREF_EASYPLAY_SCHEDULE  = "schedule";
  
  /** @deprecated */
  public final static String PREF_EASYPLAY_TRANSITION_IN  = "transitionIn";
  
  /** @deprecated */
  public final static String PREF_EASYPLAY_MODE  = "mode";
  
  /** @deprecated */
  public final static String PREF_EASYPLAY_PATH  = "path";
  
  /** @deprecated */
  public final static String PREF_EASYPLAY_FIT  = "fit";
  
  /** @deprecated */
  public final static String PREF_RECOVERY_ENABLED  = "autorecoveryenabled";

  /** @deprecated */ 
  public final static String AUTO_RECOVER  = "recovery";

  /**
   * Declared long rather than int; SharedPreferences keeps long and int values as distinct types,
   * so code storing this number must read it back with the long accessor.
   */
  public final static long CURRENT_VERSION = 5;
  
  /**
   * Codes run 0 to 2 and line up in order with the FILE_ constants below: player info, metadata,
   * system settings.
   */
  public final static int CATEGORY_PLAYER_INFO = 0;
  public final static int CATEGORY_METADATA = 1;
  public final static int CATEGORY_SYSTEM_SETTINGS = 2;

  /**
   * Two category files reuse per-app names: player info is adapi_app_settings_key_public and
   * system settings is adapi_app_settings_key_com.norrelio.console, shared with anything opening
   * them by their APP_SETTINGS_ names.
   */
  public final static String FILE_PLAYER_INFO = APP_SETTINGS_PUBLIC;
  public final static String FILE_METADATA = "adapi_metadata";
  public final static String FILE_SYSTEM_SETTINGS = APP_SETTINGS_CONSOLE;
  
  /**
   * Plain playerName, while the deprecated PREF_PUBLIC_PLAYER_NAME is info.playerName; they are
   * separate entries, so a value saved under one is not read through the other.
   */
  public final static String PREF_PLAYER_NAME = "playerName";
  
  public final static String PREF_DEFAULT_PLAYER = "defaultPlayer";

  /** @deprecated */
  public final static String PREF_PUBLIC_PLAYER_NAME = "info.playerName";

  /** @deprecated */
  public final static String PREF_PUBLIC_PLAY_GROUP = "info.playGroup";

  /** @deprecated */
  public final static String PREF_PUBLIC_PLAY_GROUP_MASTER = "info.playGroupMaster";

  /** @deprecated */
  public final static String PREF_PUBLIC_POWER_SAVE = "powerSave";
  
  /** @deprecated */
  public final static String PREF_OEM_CERTS_READY = "oemCertsReady";
  
  /**
   * Unlike the other keys this one is upper case, and lookups must keep that spelling.
   */
  public final static String PREF_REBOOT_SCHEDULE = "REBOOT_SCHEDULE";
  public final static String PREF_ADDON_CERTS_INSTALLED = "addonCertsInstall";
  public final static String PREF_APP_UNLOCK_REGION = "unlockRegion";
  /** @deprecated */
  public final static String PREF_TEMPORAL_DISABLE_USB_SMIL_UPDATE = "temporalDisableUsbSmilUpdate";
  /**
   * This disable flag coexists with deprecated enable and temporary-disable USB keys; each is its
   * own entry.
   */
  public final static String PREF_DISABLE_USB_SMIL_UPDATE = "disableUsbSmilUpdate";
  /** @deprecated */
  public final static String PREF_ENABLE_USB_SMIL_UPDATE = "enableUsbSmilUpdate";
  public final static String PREF_DISABLE_USB_CONFIG = "disableUsbConfig";
  public final static String PREF_DISABLE_USB_DEBUG = "disableUsbDebug";
  public final static String PREF_DISABLE_AUTO_RECOVERY = "disableAutoRecovery";
  public final static String PREF_DISABLE_AUTO_START = "disableAutoStart";
  public final static String PREF_DISABLE_NETWORK_ACCESS = "disableNetworkAccess";
  public final static String PREF_DISABLE_LOCK_TASK = "disableLockTask";
  public final static String PREF_DISABLE_SIGNAGE_LAUNCHER = "disableSignageLauncher";
  public final static String PREF_DISABLE_SIGNAGE_SERVICE = "disableSignageService";
  public final static String PREF_DISABLE_DEVICE_MANAGEMENT  = "disableDeviceManagement";
  public final static String PREF_DISABLE_SECURE_KEYGUARD = "disableSecureKeyguard";
  public final static String PREF_DISABLE_INSECURE_NETWORK_ACCESS = "disableInsecureNetworkAccess";
  public final static String PREF_DISABLE_TOUCH_SCREEN = "disableTouchScreen";
  public final static String PREF_AUTO_TIME_ENABLED = "autoTimeEnabled";
  public final static String PREF_AUTO_TIME_SERVER = "autoTimeServer";
  public final static String PREF_POWER_SAVE_TIMER_TIMEOUT_MINUTES = "powerSaveTimerTimeoutMinutes";
  public final static String PREF_POWER_SAVE_TIMER_TIMEOUT_ACTION = "powerSaveTimerTimeoutAction";
  public final static String PREF_DISABLE_POWER_SAVE_TIMER = "disablePowerSaveTimer";
  public final static String PREF_RECOMMENDED_GLOBAL_PROXY = "recommendedGlobalProxy";
  public final static String PREF_LICENSE_TOKEN = "licenseToken";
  /**
   * Same split as the player name: playGroup and playGroupMaster here, info.playGroup and
   * info.playGroupMaster among the deprecated keys.
   */
  public final static String PREF_PLAY_GROUP = "playGroup";
  public final static String PREF_PLAY_GROUP_MASTER = "playGroupMaster";
  public final static String PREF_DEMO_MODE_ENABLED = "demoModeEnabled";
  public final static String PREF_SOLUTION_STORE_ENABLED = "solutionStoreEnabled";
  public final static String PREF_HIDE_IP_ADDRESS = "hideIpAddress";
  public final static String PREF_HTML_BACKGROUND_ATTACHMENT_FIX = "htmlBodyBackgroundAttachmentFix";
  
}
