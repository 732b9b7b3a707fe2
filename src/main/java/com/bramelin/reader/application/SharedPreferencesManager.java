/*
 * Persists reader state in Android SharedPreferences: per-content "accessed" flags, a cache-dialog
 * opt-out, per-user tag lists stored as Gson JSON, a semicolon-joined product ID list, and account
 * fields (login name, permissions, username, endpoint). Static helpers work without an instance,
 * while the rest run on the lazily created shared instance from getSharedInstance. Tag lists are
 * keyed by the current username, so setUsername must run before tags are saved or read, or they
 * land under the previous user's key or the "" key. Every write uses commit, so it reaches storage
 * before the method returns. Login name, permissions and username are cached in fields after the
 * first read.
 */
package com.bramelin.reader.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.Tag;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SharedPreferencesManager
{
    private static final String TAG = SharedPreferencesManager.class.getSimpleName();
    private static SharedPreferencesManager _sharedInstance = null;

    /**
     * Creates the instance on the first call. Locking on the class object makes concurrent first
     * calls share one instance, and it is the same lock the product ID methods hold.
     */
    public static SharedPreferencesManager getSharedInstance(){
        synchronized (SharedPreferencesManager.class) {
            if (_sharedInstance == null){
                _sharedInstance = new SharedPreferencesManager();
            }

            return _sharedInstance;
        }
    }

    /**
     * Returns true until markAccessedContent has stored true under this content's URL in the
     * "IssueAccessStatus" file; an unknown URL defaults to false, so it counts as a first access.
     */
    public static Boolean isContentAccessedFirstTime(Content content){
        SharedPreferences settings = ReaderLibApplicationBase.getInstance().getApplicationContext().getSharedPreferences("IssueAccessStatus", Context.MODE_PRIVATE);
        return !settings.getBoolean(content.getUrl(), false);
    }

    /**
     * Saves flag value to shared preference that dialog should not be showed again
     */
    public static void markDontShowAgainCacheDialog(boolean isMark){
        SharedPreferences settings = ReaderLibApplicationBase.getInstance().getApplicationContext().getSharedPreferences("CacheDialog", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("NotShowAgainCacheDialog", isMark);
        editor.commit();
    }

    /**
     * Reads the flag written by markDontShowAgainCacheDialog, which is false when it was never
     * set.
     */
    public static Boolean getDontShowAgainCacheDialog(){
        SharedPreferences settings = ReaderLibApplicationBase.getInstance().getApplicationContext().getSharedPreferences("CacheDialog", Context.MODE_PRIVATE);
        return settings.getBoolean("NotShowAgainCacheDialog", false);
    }

    public static void markAccessedContent(Content content){
        SharedPreferences settings = ReaderLibApplicationBase.getInstance().getApplicationContext().getSharedPreferences("IssueAccessStatus", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(content.getUrl(), true);
        editor.commit();
    }

    /**
     * Overwrites the ungrouped list stored under the bare username key with the whole list as
     * JSON; saveTag and getTagsList use the same key.
     */
    public void saveTagsList(CopyOnWriteArrayList<Tag> tagsList){
        SharedPreferences settings = ReaderLibApplicationBase.getInstance().getApplicationContext().getSharedPreferences("tags_list", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new Gson();
        String tags = gson.toJson(tagsList);
        editor.putString(getUsername(), tags);
        editor.commit();
    }

    /**
     * Works like the ungrouped overload but is keyed by getSaveTagsName, so each group keeps its
     * own list per user.
     */
    public void saveTagsList(CopyOnWriteArrayList<Tag> tagsList, String groupName){
        SharedPreferences settings = ReaderLibApplicationBase.getInstance().getApplicationContext().getSharedPreferences("tags_list", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new Gson();
        String tags = gson.toJson(tagsList);
        String saveFieldName = getSaveTagsName(groupName);
        editor.putString(saveFieldName, tags);
        editor.commit();
    }

    /**
     * Builds the grouped key as group name, comma, username; for example group "news" and user
     * "user1" give "news,user1", while the ungrouped list sits under plain "user1".
     */
    @NonNull
    private String getSaveTagsName(String groupName) {
        String saveFieldName = groupName + "," + getUsername();
        if (TextUtils.isEmpty(saveFieldName))
            saveFieldName = "Empty";
        return saveFieldName;
    }

    /**
     * Reads the current user's list, appends the tag only if no stored tag has an equal ID, then
     * rewrites the whole list. An existing tag with that ID is kept as stored and is not replaced
     * by the new object.
     */
    public void saveTag(Tag tag){
        SharedPreferences settings = ReaderLibApplicationBase.getInstance().getApplicationContext().getSharedPreferences("tags_list", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        Type tagsType = new TypeToken<CopyOnWriteArrayList<Tag>>() {}.getType();
        String tagsString = settings.getString(getUsername(), "");
        CopyOnWriteArrayList<Tag> tagsList;
        // When nothing is stored yet, or only the empty string left by clearTagsList, a new list
        // holding just this tag is started.
        if(TextUtils.isEmpty(tagsString)){
            tagsList = new CopyOnWriteArrayList<Tag>();
            tagsList.add(tag);
        }else {
            tagsList = gson.fromJson(tagsString, tagsType);
            boolean isExist = false;
            // The loop does not stop at the first match; it only sets the flag.
            for (Tag t : tagsList){
                if(t.getId().equals(tag.getId()))
                    isExist = true;
            }
            if(!isExist)
                tagsList.add(tag);
        }

        saveTagsList(tagsList);
    }

    /**
     * Grouped form of saveTag, with the same ID check and rewrite on the "group,username" key; for
     * example, saving a tag with ID 7 twice to group "news" leaves one entry.
     */
    public void saveTag(Tag tag, String groupName){
        SharedPreferences settings = ReaderLibApplicationBase.getInstance().getApplicationContext().getSharedPreferences("tags_list", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        Type tagsType = new TypeToken<CopyOnWriteArrayList<Tag>>() {}.getType();
        String saveFieldName = getSaveTagsName(groupName);
        String tagsString = settings.getString(saveFieldName, "");
        CopyOnWriteArrayList<Tag> tagsList;
        if(TextUtils.isEmpty(tagsString)){
            tagsList = new CopyOnWriteArrayList<Tag>();
            tagsList.add(tag);
        }else {
            tagsList = gson.fromJson(tagsString, tagsType);
            boolean isExist = false;
            for (Tag t : tagsList){
                if(t.getId().equals(tag.getId()))
                    isExist = true;
            }
            if(!isExist)
                tagsList.add(tag);
        }

        saveTagsList(tagsList, groupName);
    }



    /**
     * Returns the current user's ungrouped list, or a new empty list when the key is missing or
     * holds "". Each call builds a fresh list, so changes persist only through saveTagsList.
     */
    public CopyOnWriteArrayList<Tag> getTagsList(){
        Log.d(TAG, "Username: " + getUsername());
        SharedPreferences settings = ReaderLibApplicationBase.getInstance().getApplicationContext().getSharedPreferences("tags_list", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        Type tagsType = new TypeToken<CopyOnWriteArrayList<Tag>>() {}.getType();
        String tagsString = settings.getString(getUsername(), "");
        CopyOnWriteArrayList<Tag> tagsList;
        if(TextUtils.isEmpty(tagsString)){
            tagsList = new CopyOnWriteArrayList<Tag>();
        }else {
            tagsList = gson.fromJson(tagsString, tagsType);
        }

        return tagsList;
    }

    /**
     * Grouped counterpart of getTagsList: it reads the "group,username" key and uses the same
     * empty-list fallback.
     */
    public CopyOnWriteArrayList<Tag> getTagsList(String groupName){
        SharedPreferences settings = ReaderLibApplicationBase.getInstance().getApplicationContext().getSharedPreferences("tags_list", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        Type tagsType = new TypeToken<CopyOnWriteArrayList<Tag>>() {}.getType();
        String saveFieldName = getSaveTagsName(groupName);
        String tagsString = settings.getString(saveFieldName, "");
        CopyOnWriteArrayList<Tag> tagsList;
        if(TextUtils.isEmpty(tagsString)){
            tagsList = new CopyOnWriteArrayList<Tag>();
        }else {
            tagsList = gson.fromJson(tagsString, tagsType);
        }

        return tagsList;
    }

    /**
     * Clears the whole "tags_list" file, which removes grouped lists and other users' lists too,
     * then leaves "" under the current username, which the readers treat as an empty list.
     */
    public void clearTagsList(){
        SharedPreferences settings = ReaderLibApplicationBase.getInstance().getApplicationContext().getSharedPreferences("tags_list", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.putString(getUsername(), "");
        editor.commit();

    }

    /**
     * Stores the IDs as one string joined with ";", so for example [a, b] becomes "a;b".
     */
    public static void putAccessProductIds(ArrayList<String> productIds){
        synchronized (SharedPreferencesManager.class){
            String productIdsSeparated = TextUtils.join(";", productIds);

            SharedPreferences settings = ReaderLibApplicationBase.getInstance().getApplicationContext().getSharedPreferences("ProductIds", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("Products", productIdsSeparated);
            editor.commit();
        }
    }

    /**
     * Splits the stored string on ";" and drops empty pieces, so "" gives an empty list and "a;;b"
     * gives [a, b]. It holds the same class lock as the writer, so a read never interleaves with a
     * write made through these methods.
     */
    public static ArrayList<String> getAccessProductIds(){

        synchronized (SharedPreferencesManager.class){
            SharedPreferences appUsagePreferences = ReaderLibApplicationBase.getInstance().getApplicationContext().getSharedPreferences("ProductIds", Context.MODE_PRIVATE);

            String productIdsSeparated = appUsagePreferences.getString("Products", "");

            ArrayList<String> productIds = new ArrayList<String>();

            for(String productId : TextUtils.split(productIdsSeparated, ";"))
                if(productId.length() > 0)
                    productIds.add(productId);

            return productIds;
        }
    }

    /**
     * Reads "LoginType" from the app preferences once, then serves the cached field;
     * setLastLoginName updates both.
     */
    public String getLastLoginName(){
        if (_lastLoginName == null) {
            // load it from preferences
            _lastLoginName = ReaderLibApplicationBase.getInstance().getAppSharedPreferences().getString("LoginType", "");
        }
        return _lastLoginName;
    }

    private String _lastLoginName;
    public void setLastLoginName(String lastLoginName){
        SharedPreferences appUsagePreferences = ReaderLibApplicationBase.getInstance().getAppSharedPreferences();
        SharedPreferences.Editor editor = appUsagePreferences.edit();
        // Null is stored as "" but cached as null, so the next getLastLoginName reloads "" from
        // preferences.
        editor.putString("LoginType", (lastLoginName != null)? lastLoginName: "");
        editor.commit();
        _lastLoginName = lastLoginName;
    }
    
    
    String endPoint;
    /**
     * Reads from preferences on every call with no caching; "" means no endpoint is set.
     */
    public String getCurrentEndpoint() {
        endPoint = ReaderLibApplicationBase.getInstance().getAppSharedPreferences().getString(CURRENT_ENDPOINT, "");
        return endPoint;
    }

    /**
     * Null or empty input is ignored and leaves the old value in place; clearEndpoint is the way
     * to reset it to "".
     */
    public void setCurrentEndPoint(String endPoint) {
        if(!TextUtils.isEmpty(endPoint)){
            SharedPreferences appUsagePreferences = ReaderLibApplicationBase.getInstance().getAppSharedPreferences();
            SharedPreferences.Editor editor = appUsagePreferences.edit();
            editor.putString(CURRENT_ENDPOINT, endPoint);
            editor.commit();
        }
    }
    
    public void clearEndpoint() {
        SharedPreferences appUsagePreferences = ReaderLibApplicationBase.getInstance().getAppSharedPreferences();
        SharedPreferences.Editor editor = appUsagePreferences.edit();
        editor.putString(CURRENT_ENDPOINT, "");
        editor.commit();
    }

    /**
     * Cached raw permission string; null means not loaded yet, and getUserPermissions then fills
     * it from preferences.
     */
    private String _userPermissions;
    public String getUserPermissions(){
        if (_userPermissions == null) {
            // load it from preferences
            _userPermissions = ReaderLibApplicationBase.getInstance().getAppSharedPreferences().getString("UserAccountPermissions", "");
        }
        return _userPermissions;
    }

    /**
     * Splits the permission string on ";", trims each part and skips blanks; for example " read;
     * write;;" gives {read, write}, and an unset value "" gives an empty set.
     */
    public Set<String> getUserPermissionsSet(){
        HashSet<String> set = new HashSet<String>();

        if(getUserPermissions() != null){
            String[] permissions = getUserPermissions().split(";");

            for(String permission : permissions){
                if(permission.trim().length() > 0){
                    set.add(permission.trim());
                }
            }
        }

        return set;
    }

    /**
     * True only when at least one non-blank permission survives the parsing in
     * getUserPermissionsSet.
     */
    public boolean hasAnyUserPermissions(){
        return getUserPermissionsSet().size() > 0;
    }

    public void setUserPermissions(String userPermissions){
        SharedPreferences appUsagePreferences = ReaderLibApplicationBase.getInstance().getAppSharedPreferences();
        SharedPreferences.Editor editor = appUsagePreferences.edit();
        editor.putString("UserAccountPermissions", (userPermissions != null)? userPermissions: "");
        editor.commit();

        _userPermissions = userPermissions;
    }

    /**
     * Writes "" and sets the cache to null, so the next read reloads the empty value from
     * preferences.
     */
    public void clearUserPermissions(){
        SharedPreferences appUsagePreferences = ReaderLibApplicationBase.getInstance().getAppSharedPreferences();
        SharedPreferences.Editor editor = appUsagePreferences.edit();
        editor.putString("UserAccountPermissions", "");
        editor.commit();
        _userPermissions = null;
    }

    private String _username;
    /**
     * Lazily loads and caches "UserAccountUsername"; this value is also the key of the ungrouped
     * tag list and part of every grouped key.
     */
    public String getUsername(){
        if (_username == null) {
            // load it from preferences
            _username = ReaderLibApplicationBase.getInstance().getAppSharedPreferences().getString("UserAccountUsername", "");
        }
        return _username;
    }

    /**
     * Persists the name (null as "") and updates the cache, so later tag calls read and write this
     * user's lists.
     */
    public void setUsername(String username){
        SharedPreferences appUsagePreferences = ReaderLibApplicationBase.getInstance().getAppSharedPreferences();
        SharedPreferences.Editor editor = appUsagePreferences.edit();
        editor.putString("UserAccountUsername", (username != null)? username: "");
        editor.commit();
        _username = username;
    }

    /**
     * Resets the stored name to "" and drops the cache, so later tag calls use the "" key until a
     * new name is set.
     */
    public void clearUsername(){
        SharedPreferences appUsagePreferences = ReaderLibApplicationBase.getInstance().getAppSharedPreferences();
        SharedPreferences.Editor editor = appUsagePreferences.edit();
        editor.putString("UserAccountUsername", "");
        editor.commit();
        _username = null;
    }

    /**
     * Public names for endpoint values; CURRENT_ENDPOINT is the preferences key shared by
     * getCurrentEndpoint, setCurrentEndPoint and clearEndpoint.
     */
    public static final String MAIN_ENDPOINT = "main_endpoint";
    public static final String SCOTLAND_ENDPOINT = "scotland_endpoint";
    private static final String CURRENT_ENDPOINT = "current_endpoint";
    private static final String TAGS = "tags";
    private static final String TAGS_LIST = "tags_list";
}
