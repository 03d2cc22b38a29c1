/*
 * Keeps the user's session values, image strings, checklist data and post data as strings in the
 * app's default SharedPreferences. Each typed getter and setter pairs a private key constant with
 * the static getDefaults or setDefaults, which read with an empty-string default and write through
 * apply. Most keys store an opaque string that the caller builds. The one exception is the
 * post-data key, whose value setToPostBase64DataStr treats as a JSON array of strings: it reads
 * the array, appends to it and writes it back.
 */
package com.peldatix.greenbook.safetyapp.data_manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

public class PreferencesHelper {
  
  /**
   * Each key holds one string value. Changing a key's text makes anything saved under the old text
   * unreachable.
   */
  private static final String PREF_KEY_USER_ID = "user_id";
  private static final String PREF_KEY_USER_TOKEN = "user_token";
  private static final String PREF_KEY_USER_DATA = "user_data";
  private static final String PREF_KEY_LOGO_URL = "logo_url";
  private static final String PREF_KEY_BITMAP_IMAGE_CODED = "bitmap_image_coded";
  private static final String PREF_KEY_BITMAP_IMAGE_LOGO_CODED = "bitmap_image_logo_coded";
  
  private static final String PREF_KEY_POST_DATA_BASE64_STRING = "post_data_base64_string";
  private static final String PREF_KEY_SELECTED_CHECK_LIST = "post_data_selected_check_list";
  private static final String PREF_KEY_CHECKLIST_ARR_REPORT_POST = "checklist_arr_report_post";
  private static final String PREF_KEY_USER_ROLE_POST = "user_role_post";
  private static final String PREF_KEY_SAVED_LIST = "saved_list";

  /**
   * Used by every instance getter and setter. The static helpers take their own context instead,
   * so they can be called without an instance.
   */
  private final Context context;

  public PreferencesHelper(Context context) {
    this.context = context;
  }

  public String getUserID() {
    return getDefaults(PREF_KEY_USER_ID, context);
  }

  public void setUserID(String userID){
    setDefaults(PREF_KEY_USER_ID, userID, context);
  }

  public String getUserToken() {
    return getDefaults(PREF_KEY_USER_TOKEN, context);
  }

  public void setUserToken(String token){
    setDefaults(PREF_KEY_USER_TOKEN, token, context);
  }
  public String getUserData() {
    return getDefaults(PREF_KEY_USER_DATA, context);
  }

  public void setUserData(String data){
    setDefaults(PREF_KEY_USER_DATA, data, context);
  }
  public String getUserLogoUrl() {
    return getDefaults(PREF_KEY_LOGO_URL, context);
  }
  public void setUserLogoUrl(String data){
    setDefaults(PREF_KEY_LOGO_URL, data, context);
  }
  public void setImageBitmap(String data){
    setDefaults(PREF_KEY_BITMAP_IMAGE_CODED, data, context);
  }
  public String getImageBitmap(){
    return getDefaults(PREF_KEY_BITMAP_IMAGE_CODED, context);
  }
  public void setImageBitmapLogo(String data){
    setDefaults(PREF_KEY_BITMAP_IMAGE_LOGO_CODED, data, context);
  }
  public String getImageBitmapLogo(){
    return getDefaults(PREF_KEY_BITMAP_IMAGE_LOGO_CODED, context);
  }

  /**
   * Gives an empty string, never null, when the key was never written, so callers check isEmpty().
   * Because it reads with getString, a non-string value under the same key would throw
   * ClassCastException.
   */
  public static String getDefaults(String key, Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
  }

  /**
   * apply updates the in-memory preferences at once and writes to disk in the background. A
   * following getDefaults therefore sees the new value, but no write failure is reported. Putting
   * null removes the key, so the next read gives the empty default.
   */
  public static void setDefaults(String key, String value, Context context){
    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
    edit.putString(key, value);
    edit.apply();
  }

  public String getToPostBase64DataStr(){
    return getDefaults(PREF_KEY_POST_DATA_BASE64_STRING, context);
  }

  /**
   * Appends by read-modify-write: with nothing stored it starts a new array, otherwise it parses
   * the stored text. Example: stored empty and data "A" gives ["A"]; then data "B" gives
   * ["A","B"]. If the stored text is not a JSON array, the JSONException propagates and the stored
   * value is left unchanged.
   */
  public void setToPostBase64DataStr(String data) throws JSONException {
    String str = this.getToPostBase64DataStr();
    JSONArray array;

    if(str.isEmpty()){
      array = new JSONArray();
    } else {
      array = new JSONArray(str);
    }

    array.put(data);
    setDefaults(PREF_KEY_POST_DATA_BASE64_STRING, array.toString() , context);
  }

  /**
   * Replaces the whole stored text. For a later append to work, the value must be a JSON array
   * string or empty.
   */
  public void setToPostBase64Update(String data){
    setDefaults(PREF_KEY_POST_DATA_BASE64_STRING, data , context);
  }
  
  //Selected CheckList
  public void setSelectedCheckList(String checklist){
    setDefaults(PREF_KEY_SELECTED_CHECK_LIST, checklist , context);
  }

  public String getSelectedCheckList() {
    return getDefaults(PREF_KEY_SELECTED_CHECK_LIST, context);
  }

  //Arr To Post
  public void addCheckListReportToPost(String checklist){
    setDefaults(PREF_KEY_CHECKLIST_ARR_REPORT_POST, checklist , context);
  }

  public String getCheckListArrReportToPost() {
    return getDefaults(PREF_KEY_CHECKLIST_ARR_REPORT_POST, context);
  }

  //User Role
  public String getUserRole(){
    return getDefaults(PREF_KEY_USER_ROLE_POST, context);
  }

  public void setUserRole(String userRole){
    setDefaults(PREF_KEY_USER_ROLE_POST, userRole , context);
  }
  public String getSavedList(){
    return getDefaults(PREF_KEY_SAVED_LIST, context);
  }
  public void setSavedList(String savedList){
    setDefaults(PREF_KEY_SAVED_LIST, savedList , context);
  }
  
  //PostMethod Uri: the server's address, unless the "safetyapp.server" setting names another
  public String getUriForPost(){
    return System.getProperty("safetyapp.server", "https://app-backend.example/source/addon/controllers/app.php");
  }

}
