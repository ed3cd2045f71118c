/*
 * Turns the app.fallback user preference, given as one JSON string or as separate app.fallback.*
 * alias entries, into a single JSON launch description kept under PREF_APP_FALLBACK in the
 * COMMON_SETTINGS preferences. fetchUserPrefToMap narrows an incoming name/value JSONArray to the
 * keys known here. filterInvalid folds aliases into one app.fallback entry and replaces non-JSON
 * values with {}, isDifferent compares the result with the saved text, and apply writes it. apply
 * reads only the literal app.fallback entry, so alias-only arrays must pass through filterInvalid
 * first. Public methods are synchronized on the instance, which newInstance builds around a
 * Context.
 */
package com.norrelio.adapi.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.norrelio.adapi.android.AdapiPreferences;
import com.norrelio.json.JSONUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * User Preference:"app.fallback"
 * "app.fallback": 
 *  "{\"packageName\":\"com.norrelio.player\",
 *    \"className\":\"com.norrelio.player.PlayerActivity\",
 *    \"data\":\"file:///sdcard/norrelio/smil/main.smil\",
 *    \"type\":\"application/smil10+xml\",
 *    \"extras\":
 *      [{\"repeat\":\"false\"},
 *       {\"zoom\":\"0\"}]
 *    }"
 */

public class ConfigAppFallback{
  private final String  TAG= "ConfigAppFallback";
  private static final String APP_FALLBACK = "app.fallback";
  /**
   * User preferences alias key(App prefix):
   * app.fallback.packageName
   * app.fallback.className
   * app.fallback.action
   * app.fallback.data
   * app.fallback.uri
   * app.fallback.type
   * app.fallback.extras
   **/
  private static final List<String> ALIAS_KEY_APP_PREFIX_LIST = new ArrayList<String>(){{
    // Each alias has exactly three dot-separated parts, which resolveAppFallbackAlias relies on
    // when it takes part index 2 as the JSON field name.
    add(APP_FALLBACK + ".packageName");
    add(APP_FALLBACK + ".className");
    add(APP_FALLBACK + ".action");
    add(APP_FALLBACK + ".data");
    add(APP_FALLBACK + ".uri");
    add(APP_FALLBACK + ".type");
    add(APP_FALLBACK + ".extras");
  }};
  
  // User Preference
  public static final String USER_PREF_PREFIX = APP_FALLBACK;

  private Context currentContext;

  private ConfigAppFallback(Context context){
    currentContext = context;
  }
  
  private String loadSavedAppFallback(){
    // Returns the saved JSON text, {} when nothing is stored yet, or null when the preferences
    // object is null.
    String currentValue = "{}";

    SharedPreferences pref = currentContext.getSharedPreferences( AdapiPreferences.COMMON_SETTINGS, Context.MODE_PRIVATE );
    if( pref != null ) {
      currentValue = pref.getString(AdapiPreferences.PREF_APP_FALLBACK,"{}");
    } else {
      currentValue = null;
      Log.e(TAG,"Shared preferences open failed");
    }
    return  currentValue;
  }
  
  private String resolveAppFallbackAlias(Map<String, String> userPrefAliasMap){
    JSONObject appobj = new JSONObject();
    String appFallbackJson  = null;
    // Returns null unless at least one app.fallback.* key is present; otherwise each alias value
    // becomes a field named by its last part, e.g. app.fallback.className becomes className.
    if(Collections.disjoint(userPrefAliasMap.keySet(), ALIAS_KEY_APP_PREFIX_LIST) == false ){
      for(Map.Entry<String, String> entry:  userPrefAliasMap.entrySet()){
        String key = entry.getKey();
        if(ALIAS_KEY_APP_PREFIX_LIST.contains(key)){
          try{
            String subkey = key.split("\\.")[2];
            appobj.put(subkey, entry.getValue());
          }catch(JSONException e){
            Log.e(TAG,"Resolve user preference failed : "+key);
          }
        }
      }
      //remove empty preference data
      if(appobj.optString("packageName").isEmpty()){
        // With packageName missing or empty, className is dropped too, so the result never names a
        // class without its package.
        try{
          appobj.remove("className");
        }catch (Exception e){}
      }else{
        // With a packageName but no className, the package is dropped when data, uri or action is
        // set; e.g. packageName=p, uri=u gives {"uri":"u"}.
        if(appobj.optString("className").isEmpty() &&
           ( !appobj.optString("data").isEmpty()  ||
             !appobj.optString("uri").isEmpty()   ||
             !appobj.optString("action").isEmpty())){
          try{
            appobj.remove("packageName");
          }catch (Exception e){}
        }
      }
      //extras
      if(!appobj.optString("extras").isEmpty() ){
        // extras arrives as text and is removed before parsing, then put back only as a parsed
        // JSON array or object; a scalar or unparsable value such as 5 or [ leaves no extras at
        // all.
        try{
          String exObjStr = appobj.getString("extras");
          appobj.remove("extras");
          Object json = new JSONTokener(exObjStr).nextValue();
          if (json instanceof JSONArray) {
            appobj.put("extras",new JSONArray(exObjStr));
          }else if (json instanceof JSONObject) {
            appobj.put("extras",new JSONObject(exObjStr));
          }
        }catch(Exception e){ }
      }
      appFallbackJson = appobj.toString();
      Log.d(TAG, "appobj:"+appFallbackJson);
    }
    return appFallbackJson;
  }
  
  private Map<String, String> resolveAliasToMap(Map<String, String> userPrefMap){
    Map<String, String> finalMap = null;
    if(userPrefMap == null){
      return finalMap;
    }
    finalMap = new HashMap<String, String>();
    //check "app.fallback" eixst
    if(userPrefMap.get(APP_FALLBACK) != null){
      // An explicit app.fallback entry wins over aliases; aliases are resolved only when it is
      // absent, and an empty map comes back when neither exists.
      finalMap.put(APP_FALLBACK,userPrefMap.get(APP_FALLBACK));
    }else if( resolveAppFallbackAlias(userPrefMap) != null ){
      finalMap.put(APP_FALLBACK,resolveAppFallbackAlias(userPrefMap));
    }
    return finalMap;
  } 
  
  /**
   * app fallback alias
   * @param userPrefArray user preference array
   * @return the array with aliases resolved
   */
  private JSONArray resolveAlias( JSONArray userPrefArray ){
    // Writes the resolved app.fallback value into the array, then removes every other known key,
    // i.e. each alias; entries with unrelated names stay as they were.
    Map<String, String> userPrefMap = fetchUserPrefToMap(userPrefArray);
    if(userPrefMap != null){
      Map<String, String> finalMap = resolveAliasToMap(userPrefMap);
      if(finalMap != null){
        //add alias
        for(String key : finalMap.keySet()){
          userPrefArray = JSONUtil.putUserPrefValue(userPrefArray, key, finalMap.get(key));
        }
        for(String removeKey: userPrefMap.keySet()){
          if(!finalMap.keySet().contains(removeKey)){
            userPrefArray = JSONUtil.removeUserPref(userPrefArray, removeKey);
          }
        }
      }
    }
    return userPrefArray;
  }
  

  private Map<String, String> fetchUserPrefToMap( JSONArray jarray ){
    // Keeps only app.fallback and its aliases, and turns an empty result into null so callers test
    // one value for nothing to do.
    Map<String, String> map = JSONUtil.convertJSONArrayToMap(jarray);
    if( map != null){
      Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
      while( iter.hasNext() ){
        String userPref = iter.next().getKey();
        if( !APP_FALLBACK.equals(userPref) && !ALIAS_KEY_APP_PREFIX_LIST.contains(userPref) ){
          iter.remove();
        }
      }
      if(map.size() <= 0){
        map = null;
      }
    }
    return map;
  }
  /*
   * Static function:: Create a new instance for this object
   */
  public static ConfigAppFallback newInstance(Context context){
    return new ConfigAppFallback(context);
  }

  public synchronized JSONArray filterInvalid(JSONArray jarray){
    // Aliases are folded in first so the check sees the final value; text that is not valid JSON
    // is replaced by {} rather than dropped.
    JSONArray finalArray = resolveAlias(jarray);
    Map<String, String> userPrefMap = fetchUserPrefToMap(finalArray);
    if( userPrefMap != null ){
      String userValue = userPrefMap.get(APP_FALLBACK);
      if(!JSONUtil.isValidJSONString(userValue)){
        Log.d(TAG,"Invalid json data:"+userValue);
        finalArray = JSONUtil.putUserPrefValue(finalArray, APP_FALLBACK, "{}");
      }
    }
    return finalArray;
  }
  
  public synchronized  JSONArray exportAsJSONArray(){
    JSONArray jarray = new JSONArray();
    try{
      // Produces a one-element array whose entry has name app.fallback and the saved JSON text as
      // value.
      JSONObject jstatus = new JSONObject("{}");
      jstatus.put("name",APP_FALLBACK)
              .put("value", loadSavedAppFallback());
      jarray.put(jstatus);
    }catch(JSONException e){
      Log.e(TAG,"'export preference to JSONArray failed; value : " + loadSavedAppFallback());
    }
    return jarray;
  }
  /*
   * Comparator(Between JSONArray and SharedPreference)
   */
  public synchronized boolean isDifferent(JSONArray jarray){
    // False when the array holds no app.fallback data or a JSONException arises while parsing
    // either side; otherwise the resolved value is compared with the saved one by
    // JSONUtil.compareUserPref.
    boolean different = false;
    try{
      Map<String, String> userPrefMap = fetchUserPrefToMap(jarray);
      Map<String, String> finalMap = null;
      if( userPrefMap != null){
        finalMap = resolveAliasToMap(userPrefMap);
      }
      if( finalMap != null && finalMap.get(APP_FALLBACK) != null){
        String receivedJSON = finalMap.get(APP_FALLBACK);
        JSONObject savedObj = new JSONObject(loadSavedAppFallback());
        JSONObject receivedObj = new JSONObject(receivedJSON);
        different = !JSONUtil.compareUserPref(savedObj, receivedObj);
      }
    }catch(JSONException e){}
    return different;
  }
  /*
   * Update SharedPreference by JSONArray
   */
  public synchronized void apply( JSONArray jarray ){
    // Stores the app.fallback text as given, unresolved and unchecked; editor.apply updates the
    // in-memory preferences at once and writes to disk asynchronously.
    Map<String, String> userPrefMap = fetchUserPrefToMap(jarray);
    if( userPrefMap != null && userPrefMap.get(APP_FALLBACK) != null ){
      SharedPreferences pref = currentContext.getSharedPreferences( AdapiPreferences.COMMON_SETTINGS, Context.MODE_PRIVATE );
      if(pref != null){
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(AdapiPreferences.PREF_APP_FALLBACK,userPrefMap.get(APP_FALLBACK));
        editor.apply();
      }
    }else{
      Log.e(TAG,"Value is null , not update AppFallback");
    }
  }
  /*
   * Indicate player required restart after this update
   */
  public synchronized boolean needRestart(JSONArray jarray){
    // True for any input, so each app.fallback change is reported as needing a restart.
    return true;
  }

}
