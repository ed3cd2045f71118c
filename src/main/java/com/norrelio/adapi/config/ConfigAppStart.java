/*
 * Turns the app.start user preference into one JSON launch description kept under PREF_APP_START
 * in the COMMON_SETTINGS preferences. Input may carry the JSON string itself, separate app.start.*
 * alias entries, or the content.bootFromServer and content.serverUrl pair, which
 * resolveContentAlias turns into a launch of the player's SmilActivity on the server URL.
 * fetchUserPrefToMap narrows a name/value JSONArray to these keys; filterInvalid folds aliases
 * into one app.start entry and replaces non-JSON values with {}, isDifferent compares it with the
 * saved text, and apply writes only a literal app.start entry, so alias-only arrays must pass
 * through filterInvalid first. Public methods are synchronized on the instance.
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
 * User Preference:"app.start"
 * "app.start": 
 *  "{\"packageName\":\"com.norrelio.player\",
 *    \"className\":\"com.norrelio.player.PlayerActivity\",
 *    \"data\":\"file:///sdcard/norrelio/smil/main.smil\",
 *    \"type\":\"application/smil10+xml\",
 *    \"extras\":
 *      [{\"repeat\":\"false\"},
 *       {\"zoom\":\"0\"}]
 *    }"
 */

public class ConfigAppStart{
  private final String  TAG= "ConfigAppStart";
  private static final String APP_START = "app.start";
  /**
   * User preferences alias key(App prefix):
   * app.start.packageName
   * app.start.className
   * app.start.action
   * app.start.data
   * app.start.uri
   * app.start.type
   * app.start.extras = '[{repeat:false},{zoom:0}]'
   */
  private static final List<String> ALIAS_KEY_APP_PREFIX_LIST = new ArrayList<String>(){{
    // Each alias splits on dots into exactly three parts; resolveAppStartAlias uses the third as
    // the JSON field name.
    add(APP_START + ".packageName");
    add(APP_START + ".className");
    add(APP_START + ".action");
    add(APP_START + ".data");
    add(APP_START + ".uri");
    add(APP_START + ".type");
    add(APP_START + ".extras");
  }};
  
  /**
   * User preferences alias key(Content prefix):
   * content.bootFromServer
   * content.serverUrl
   */
  private static final List<String> ALIAS_KEY_CONTENT_PREFIX_LIST = new ArrayList<String>(){{
    // These are not field names: resolveContentAlias combines them into a whole app.start object
    // rather than copying them field by field.
    add("content.bootFromServer");
    add("content.serverUrl");
  }};
  public static final String USER_PREF_PREFIX = APP_START;

  private Context currentContext;

  private ConfigAppStart(Context context){
    currentContext = context;
  }
  
  private String loadSavedAppStart(){
    // Returns the saved JSON text, {} when nothing is stored yet, or null when the preferences
    // object is null.
    String currentValue = "{}";

    SharedPreferences pref = currentContext.getSharedPreferences( AdapiPreferences.COMMON_SETTINGS, Context.MODE_PRIVATE );
    if( pref != null ) {
      currentValue = pref.getString( AdapiPreferences.PREF_APP_START, "{}" );
    } else {
      currentValue = null;
      Log.e(TAG,"Shared preferences open failed");
    }
    return  currentValue;
  }
  
  private String resolveAppStartAlias(Map<String, String> userPrefAliasMap){
    JSONObject appobj = new JSONObject();
    String appStartJson  = null;
    // Null unless some app.start.* key is present; each present alias becomes a field named by its
    // last part, so app.start.uri=x gives {"uri":"x"}.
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
        // An empty or missing packageName also removes className, so no class is named without its
        // package.
        try{
          appobj.remove("className");
        }catch (Exception e){}
      }else{
        // A packageName without className is dropped when data, uri or action is set; e.g.
        // packageName=p with action=a yields {"action":"a"}.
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
        // extras is removed before parsing and restored only as a parsed JSON array or object, so
        // '[{repeat:false},{zoom:0}]' is kept as an array while a plain value such as true ends
        // with no extras.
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
      appStartJson = appobj.toString();
      Log.d(TAG, "appobj:"+appStartJson);
    }
    return appStartJson;
  }
  
  private String resolveContentAlias(Map<String, String> userPrefAliasMap){
    String contentJsonObjStr = null;
    // Null only when neither content key is present; bootFromServer counts as true only for the
    // text true in any letter case, per Boolean.parseBoolean.
    if(!Collections.disjoint(userPrefAliasMap.keySet(), ALIAS_KEY_CONTENT_PREFIX_LIST)){
      JSONObject appobj = new JSONObject();
      boolean boot = false;
      String url = "";
      for(Map.Entry<String, String> entry:  userPrefAliasMap.entrySet()){
        String key = entry.getKey();
        if("content.bootFromServer".equals(key)){
          boot = Boolean.parseBoolean(entry.getValue());
        }else if("content.serverUrl".equals(key)){
          url  = entry.getValue();
        }
      }

      // With bootFromServer=true and serverUrl=U the result names com.norrelio.player, its
      // SmilActivity, action VIEW and uri U; a missing serverUrl leaves uri empty. With boot false
      // the result is {}, which still replaces app.start.
      if(boot){
        try{
          appobj.put("packageName","com.norrelio.player")
          .put("className","com.norrelio.player.SmilActivity")
          .put("action","android.intent.action.VIEW")
          .put("uri",url);
        }catch(JSONException e){
          Log.e(TAG,"Generate server smil app start failed");
        }
      }
      contentJsonObjStr = appobj.toString();
    }
    return contentJsonObjStr;
  }
  
  private Map<String, String> resolveAliasToMap(Map<String, String> userPrefMap){
    Map<String, String> finalMap = null;
    if(userPrefMap == null){
      return finalMap;
    }
    finalMap = new HashMap<String, String>();
    //check "app.start" eixst
    if(userPrefMap.get(APP_START) != null){
      // Precedence is literal app.start, then app.start.* aliases, then the content pair; since
      // alias resolution is non-null whenever an alias key exists, content keys are ignored once
      // any app.start.* key is sent.
      finalMap.put(APP_START,userPrefMap.get(APP_START));
    }else if( resolveAppStartAlias(userPrefMap) != null ){
      finalMap.put(APP_START,resolveAppStartAlias(userPrefMap));
    }else if( resolveContentAlias(userPrefMap) != null ){
      // Reached only with no app.start.* key; when no content key exists either, the map stays
      // empty.
      finalMap.put(APP_START,resolveContentAlias(userPrefMap));
    }
    return finalMap;
  } 
  
  /**
   * app start alias
   * @param userPrefArray user preference array
   * @return the array with aliases resolved
   */
  private JSONArray resolveAlias( JSONArray userPrefArray ){
    // Writes the resolved app.start value into the array and removes every other known key, so
    // aliases and content keys do not survive; unrelated names are untouched.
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
    Map<String, String> map = JSONUtil.convertJSONArrayToMap(jarray);
    if( map != null){
      Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
      while( iter.hasNext() ){
        String userPref = iter.next().getKey();
        // Content keys are kept beside app.start and its aliases so they reach alias resolution;
        // an empty result becomes null.
        if( !APP_START.equals(userPref) 
            && !ALIAS_KEY_APP_PREFIX_LIST.contains(userPref)
            && !ALIAS_KEY_CONTENT_PREFIX_LIST.contains(userPref)
            ){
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
  public static ConfigAppStart newInstance(Context context){
    return new ConfigAppStart(context);
  }

  public synchronized JSONArray filterInvalid(JSONArray jarray){
    // Resolution runs before the validity check, so values built from aliases are checked too;
    // invalid JSON becomes {}.
    JSONArray finalArray = resolveAlias(jarray);
    Map<String, String> userPrefMap = fetchUserPrefToMap(finalArray);
    if( userPrefMap != null ){
      String userValue = userPrefMap.get(APP_START);
      if(!JSONUtil.isValidJSONString(userValue)){
        Log.d(TAG,"Invalid json data:"+userValue);
        finalArray = JSONUtil.putUserPrefValue(finalArray, APP_START, "{}");
      }
    }
    return finalArray;
  }
  
  public synchronized  JSONArray exportAsJSONArray(){
    JSONArray jarray = new JSONArray();
    try{
      // Produces a one-element array whose entry has name app.start and the saved JSON text as
      // value.
      JSONObject jstatus = new JSONObject("{}");
      jstatus.put("name",APP_START)
              .put("value", loadSavedAppStart());
      jarray.put(jstatus);
    }catch(JSONException e){
      Log.e(TAG,"'export preference to JSONArray failed; value : " + loadSavedAppStart());
    }
    return jarray;
  }
  /*
   * Comparator(Between JSONArray and SharedPreference)
   */
  public synchronized boolean isDifferent(JSONArray jarray){
    // False when no app.start data is present or a JSONException arises while parsing either side;
    // alias and content keys are resolved before JSONUtil.compareUserPref compares with the saved
    // value.
    boolean different = false;
    try{
      Map<String, String> userPrefMap = fetchUserPrefToMap(jarray);
      Map<String, String> finalMap = null;
      if( userPrefMap != null){
        finalMap = resolveAliasToMap(userPrefMap);
      }
      if( finalMap != null && finalMap.get(APP_START) != null){
        String receivedJSON = finalMap.get(APP_START);
        JSONObject savedObj = new JSONObject(loadSavedAppStart());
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
    // Stores only a literal app.start entry, unresolved and unchecked; editor.apply updates the
    // in-memory preferences at once and writes to disk asynchronously.
    Map<String, String> userPrefMap = fetchUserPrefToMap(jarray);
    if( userPrefMap != null && userPrefMap.get(APP_START) != null ){
      SharedPreferences pref = currentContext.getSharedPreferences( AdapiPreferences.COMMON_SETTINGS, Context.MODE_PRIVATE );
      if(pref != null){
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(AdapiPreferences.PREF_APP_START,userPrefMap.get(APP_START));
        editor.apply();
      }
    }else{
      Log.e(TAG,"Value is null , not update AppStart");
    }
  }
  /*
   * Indicate player required restart after this update
   */
  public synchronized boolean needRestart(JSONArray jarray){
    // True for any input, so every app.start change is reported as needing a restart.
    return true;
  }

}
