/*
 * Tracks new settings features that should show a red-dot tip, and hides preferences that do not
 * apply to the current device or account. Callers register preference keys, optionally paired with
 * a header key, into featuresToMarkup. analyzePreferences then parses a preference XML resource
 * into parentMap (key to enclosing screen) and preferencesToRemove, drops registered keys whose
 * feature_ flag is already true, and copies the rest into featuresToNotify.
 * removeHiddenPreferences and setTipsForPendingPreferences apply both results to a
 * PreferenceManager, in the order initForFragment uses. When a tip is read, markTipsAsRead and its
 * helpers store the flag, unregister the key and clear the icons of the ancestor screens found
 * through parentMap, all in one process-wide instance.
 */
package com.mx.garralia.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.config.AppEnvironment;
import com.mx.brisarex.log.LogUtils;
import com.mx.brisarex.log.SharedPrefUtils;
import com.mx.brisarex.text.IdGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FeatureManager {
    /**
     * Prefix of the SharedPreferences boolean that records a tip as read; for key "x" the flag is
     * "feature_x".
     */
    public static final String PREF_KEY_FEATURE_PREFIX = "feature_";

    protected final static String LOGTAG = "FeatureManager";
    private Context appContext;
    /**
     * Single shared instance, volatile so the double-checked creation in getInstance publishes a
     * fully built object.
     */
    private static volatile FeatureManager instance;

    /**
     * Namespace of the custom anonymous, tablet, sinceAPI, endAPI, excludeAPIs, supportDeviceTypes
     * and supportOsArches attributes read by shouldRemove.
     */
    private static String autoNamespace = "http://schemas.android.com/apk/res-auto";
    /**
     * Substring a header key must contain before header tips are cleared; replaced from a string
     * resource when the instance is created.
     */
    private static String headerPrefixKey = "pref_key_header";

    /**
     * True below Honeycomb; registerFeature, setPreferenceIcon and clearHeaderTip then do nothing.
     */
    private boolean legacyMode;

    /**
     * Maps each keyed XML element to the key of its enclosing PreferenceScreen. A screen that
     * closes with an empty stack maps to itself, which ends the walk in getParentChain. Keys
     * outside any screen get no entry, because Android's JSONObject.put removes the mapping when
     * the value is null.
     */
    private JSONObject parentMap = new JSONObject();
    /**
     * Keys to hide, each mapped to the screen that contained it; for the same null-put reason,
     * keys with no enclosing screen are never recorded.
     */
    private JSONObject preferencesToRemove = new JSONObject();

    /**
     * Keys whose tip is still unread and should show the red dot; the contains checks before each
     * add keep it free of duplicates.
     */
    private ArrayList<String> featuresToNotify = new ArrayList<>();
    /**
     * Keys of every closed keyed PreferenceScreen in closing order, each added once;
     * clearHeaderTip removes entries and re-sets the icon of the first remaining one.
     */
    private ArrayList<String> rootChildren = new ArrayList<>();
    private ArrayList<String> pendingKeys = new ArrayList<>();
    /**
     * Registered features in registration order, each a JSONObject holding a preference_key, a
     * header_key or both.
     */
    private JSONArray featuresToMarkup = new JSONArray();

    private static final String NAMESPACE_ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Value the parser returns for absent integer and resource attributes, so -1 means not set.
     */
    private static final int ATTRIBUTE_VALUE_FALLBACK = -1;

    private final String preferenceKeyName = "preference_key";
    private final String headerKeyName = "header_key";

    /**
     * Creates the instance under the class lock only when none exists, and reads headerPrefixKey
     * from resources at that moment, so later calls with another context reuse both.
     */
    public static FeatureManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FeatureManager.class) {
                if (instance == null) {
                    instance = new FeatureManager(context);
                    headerPrefixKey = context.getString(R.string.pref_key_header_prefix);
                }
            }
        }
        return instance;
    }

    private FeatureManager(Context context) {
        // Keeps the application context so the long-lived instance does not hold an Activity.
        appContext = context.getApplicationContext();

        legacyMode = AppEnvironment.SDK_VER < Build.VERSION_CODES.HONEYCOMB;
        autoNamespace = autoNamespace.replace("%package%", AppEnvironment.packageName);
    }

    /**
     * Adds one feature record to featuresToMarkup. A non-empty preference key takes precedence: it
     * is skipped if already registered, otherwise it is stored with the header key when that is
     * non-empty. With an empty preference key, the header key alone is stored unless some record
     * already uses it.
     */
    public void registerFeature(String preferenceKey, String headerKey) {
        if (legacyMode) {
            return;
        }

        JSONObject feature = new JSONObject();

        try {
            if (!TextUtils.isEmpty(preferenceKey)) {

                if (hasPreferenceKey(preferenceKey))
                    return;

                feature.put(preferenceKeyName, preferenceKey);

                if (!TextUtils.isEmpty(headerKey))
                    feature.put(headerKeyName, headerKey);

            } else if (!TextUtils.isEmpty(headerKey)) {
                if (hasHeaderKey(headerKey))
                    return;

                feature.put(headerKeyName, headerKey);

            }
            featuresToMarkup.put(featuresToMarkup.length(), feature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the stored read flags for the given keys, so their tips count as unread at the next
     * analysis; commit writes synchronously, and empty keys are ignored.
     */
    public void clearFeatureFlags(String preferenceKey, String headerKey) {
        if (!TextUtils.isEmpty(preferenceKey)) {
            SharedPreferences sp = SharedPrefUtils.getPreferences(appContext);
            sp.edit().remove(FeatureManager.PREF_KEY_FEATURE_PREFIX + preferenceKey).commit();
        }

        if (!TextUtils.isEmpty(headerKey)) {
            SharedPreferences sp = SharedPrefUtils.getPreferences(appContext);
            sp.edit().remove(FeatureManager.PREF_KEY_FEATURE_PREFIX + headerKey).commit();
        }
    }

    /**
     * Icons are set only from Honeycomb on; in legacy mode the preference is left unchanged.
     */
    private void setPreferenceIcon(Preference preference, int iconResId) {
        if (legacyMode)
            return;

        preference.setIcon(iconResId);
    }

    private boolean isParentMapEmpty() {
        return parentMap.length() == 0;
    }

    /**
     * Runs the full pipeline for one preferences screen. The forced XML analysis comes first
     * because it fills preferencesToRemove and featuresToNotify, which the removal and tip steps
     * then read against the same manager.
     */
    public void initForFragment(PreferenceManager preferenceManager, int xmlId) {
        LogUtils.warn(LOGTAG, "startBatchWorkForFragment");
        this.analyzePreferences(preferenceManager.getSharedPreferences(), xmlId, true);
        removeHiddenPreferences(preferenceManager);
        setTipsForPendingPreferences(preferenceManager);
    }

    /**
     * Parses the XML only when forced or when parentMap is still empty, so unforced later calls
     * reuse the earlier maps; entries are overwritten key by key and never cleared here. Example:
     * root screen "root" holding screen "a" holding item "b" leaves b to a, a to root, root to
     * root, and rootChildren [a, root].
     */
    public void analyzePreferences(SharedPreferences sp, int xmlId, boolean force) {
        if (force || isParentMapEmpty()) {
            XmlResourceParser xml = appContext.getResources().getXml(xmlId);
            // Keys of the PreferenceScreens enclosing the current tag
            Stack<String> stack = new Stack<>();
            String lastScreen = null;
            String currentScreen = null;
            try {
                int eventType = xml.getEventType();
                while (XmlPullParser.END_DOCUMENT != eventType) {
                    eventType = xml.getEventType();
                    String tagName = xml.getName();

                    if (XmlPullParser.START_TAG == eventType) {
                        // android:key may be a string resource reference or a literal; for a
                        // literal getAttributeResourceValue returns -1, so the raw text is read
                        // instead.
                        int keyResId = xml.getAttributeResourceValue(NAMESPACE_ANDROID, "key", ATTRIBUTE_VALUE_FALLBACK);
                        String key;
                        if (ATTRIBUTE_VALUE_FALLBACK != keyResId) {
                            key = appContext.getString(keyResId);
                        } else {
                            key = xml.getAttributeValue(NAMESPACE_ANDROID, "key");
                        }

                        if (!TextUtils.isEmpty(key)) {
                            String enclosingScreen = currentScreen;
                            // A screen is pushed before the parentMap update, so at this point it
                            // maps to itself, while the removal record keeps the enclosing screen.
                            // Its END_TAG later rewrites the entry to the enclosing screen.
                            if ("PreferenceScreen".equals(tagName)) {
                                stack.push(key);
                                currentScreen = key;
                            }
                            if (shouldRemove(appContext, xml, key)) {
                                // The enclosing screen is the group removeHiddenPreferences will
                                // take this key out of; registered features under this key are
                                // dropped so a hidden item never gets a tip.
                                preferencesToRemove.put(key, enclosingScreen);

                                removeFeatureKey(key);
                            }
                            parentMap.put(key, currentScreen);
                            LogUtils.warn(LOGTAG, "analyzePreferences name=" + tagName + ";keyId=" + keyResId + ";key=" + key +
                                    ";belongs to " + currentScreen);

                        }
                    } else if (XmlPullParser.END_TAG == eventType && "PreferenceScreen".equals(tagName)) {
                        // Pops the closing screen and records it in rootChildren once.
                        if (stack.size() > 0) {
                            lastScreen = stack.pop();
                            if (!rootChildren.contains(lastScreen)) {
                                rootChildren.add(lastScreen);
                            }
                        }
                        // When the stack empties, currentScreen keeps the closing screen's key, so
                        // the outermost screen is mapped to itself below.
                        if (stack.size() >= 1) {
                            currentScreen = stack.lastElement();
                        }
                        parentMap.put(lastScreen, currentScreen);
                        LogUtils.warn(LOGTAG, "lastScreen=" + lastScreen + ";currentScreen=" + currentScreen);
                    }
                    xml.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // The parser is closed whatever happens; parse errors are only printed, leaving
                // the maps filled up to the failing tag.
                xml.close();
            }
            LogUtils.warn(LOGTAG, "mPreferenceToRemove=" + preferencesToRemove + "; allPreferences=" + parentMap
                    + ";mRootChildren=" + Arrays.toString(rootChildren.toArray()));

            // Rebuilds the pending tips from the current registrations and stored flags after
            // every parse that ran.
            addPreferencesToMarkup(sp);
        }
    }

    /**
     * Copies unread registrations into featuresToNotify, adding the header key of a paired record
     * too. A record whose feature_ flag is true in sp is unregistered through removeFeatureKey,
     * which shifts later indices, so the scan restarts at index 0. Each restart removes at least
     * the matching record, so the loop ends. featuresToNotify is only added to here, never
     * cleared.
     */
    public void addPreferencesToMarkup(SharedPreferences sp) {
        try {
            for (int i = 0; i < featuresToMarkup.length(); i++) {
                JSONObject featureSet = featuresToMarkup.getJSONObject(i);

                if (featureSet.has(preferenceKeyName)) {
                    String preferenceKey = featureSet.getString(preferenceKeyName);

                    if (sp.getBoolean(PREF_KEY_FEATURE_PREFIX + preferenceKey, false)) {
                        removeFeatureKey(preferenceKey);
                        // -1 becomes 0 after the loop increment, restarting the scan over the
                        // shortened array.
                        i = -1;
                    } else {
                        if (!featuresToNotify.contains(preferenceKey)) {
                            featuresToNotify.add(preferenceKey);
                        }

                        if (featureSet.has(headerKeyName)) {
                            String headerKey = featureSet.getString(headerKeyName);
                            if (!featuresToNotify.contains(headerKey)) {
                                featuresToNotify.add(headerKey);
                            }
                        }

                    }
                } else if (featureSet.has(headerKeyName)) {
                    String headerKey = featureSet.getString(headerKeyName);


                    if (sp.getBoolean(PREF_KEY_FEATURE_PREFIX + headerKey, false)) {
                        removeFeatureKey(headerKey);
                        i = -1;
                    } else {
                        if (!featuresToNotify.contains(headerKey)) {
                            featuresToNotify.add(headerKey);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.warn(LOGTAG, "addPreferencesToMarkup=" + featuresToMarkup.toString());
    }

    public boolean hasPendingTips() {
        return featuresToNotify != null && featuresToNotify.size() > 0;
    }

    /**
     * Walks parentMap upward from a key and returns the ancestor screens, nearest first. The walk
     * stops at a key with no entry or at a screen mapped to itself. With b to a, a to root and
     * root to root, the chain for b is [a, root].
     */
    private ArrayList<String> getParentChain(String feature) {
        ArrayList<String> parents = new ArrayList<>();

        String parentKey;
        while (true) {
            parentKey = parentMap.optString(feature, null);

            if (parentKey == null)
                break;

            if (TextUtils.equals(feature, parentKey))
                break;

            LogUtils.warn(LOGTAG, "parentKey=" + parentKey + ";feature=" + feature);
            parents.add(parentKey);
            feature = parentKey;
        }
        return parents;
    }

    /**
     * Decides from the element's custom attributes whether to hide it. anonymous="false" hides it
     * for an anonymous online account, and tablet="false" hides it on a tablet; both default to
     * true when absent, so missing attributes hide nothing. Otherwise the API bounds, excluded
     * levels, device types and OS architectures are read, arrays only when they reference a
     * resource, and passed to shouldRemoveForDevice.
     */
    private boolean shouldRemove(Context context, XmlResourceParser xmlParser, String key) {

        boolean shouldRemove = false;
        if (TextUtils.isEmpty(key)) {
            shouldRemove = false;
        } else if (!xmlParser.getAttributeBooleanValue(autoNamespace, "anonymous", true) &&
                AccountManager.getInstance().isOnlineAnonymous()) {
            shouldRemove = true;
        } else if (!xmlParser.getAttributeBooleanValue(autoNamespace, "tablet", true) &&
                AppEnvironment.getInstance().isTablet()) {
            shouldRemove = true;
        } else {
            int sinceAPI = xmlParser.getAttributeIntValue(autoNamespace, "sinceAPI", ATTRIBUTE_VALUE_FALLBACK);
            int endAPI = xmlParser.getAttributeIntValue(autoNamespace, "endAPI", ATTRIBUTE_VALUE_FALLBACK);

            int res = xmlParser.getAttributeResourceValue(autoNamespace, "excludeAPIs", ATTRIBUTE_VALUE_FALLBACK);
            int[] excludeAPIs = null;
            if (ATTRIBUTE_VALUE_FALLBACK != res) {
                excludeAPIs = context.getResources().getIntArray(res);
            }

            int deviceTypeArrayId = xmlParser.getAttributeResourceValue(autoNamespace, "supportDeviceTypes", ATTRIBUTE_VALUE_FALLBACK);
            String[] supportDevices = null;
            if (ATTRIBUTE_VALUE_FALLBACK != deviceTypeArrayId)
                supportDevices = context.getResources().getStringArray(deviceTypeArrayId);

            int archArrayId = xmlParser.getAttributeResourceValue(autoNamespace, "supportOsArches", ATTRIBUTE_VALUE_FALLBACK);
            String[] supportOsArches = null;
            if (ATTRIBUTE_VALUE_FALLBACK != archArrayId) {
                supportOsArches = context.getResources().getStringArray(archArrayId);
            }

            LogUtils.warn(LOGTAG, "shouldRemove sinceAPI=" + sinceAPI + ";endAPI=" + endAPI + ";excludeAPIs=" + Arrays.toString(excludeAPIs)
                    + ";supportDevices=" + supportDevices);

            shouldRemove = shouldRemoveForDevice(sinceAPI, endAPI, excludeAPIs, supportDevices, supportOsArches);

        }
        return shouldRemove;
    }

    /**
     * Returns true when the device falls outside any given limit; null arrays and -1 bounds mean
     * no limit. Architectures are checked only when the device type passes and the device reports
     * a non-empty arch. sinceAPI and endAPI are inclusive: with 21 and 28, SDK 21 through 28 keep
     * the item, while 20 and 29 hide it.
     */
    private boolean shouldRemoveForDevice(int sinceAPI, int endAPI, int[] excludeAPIs,
            String[] supportDevices, String[] supportOsArches) {
        boolean shouldRemove = false;
        // Once set true here, no later branch resets it, so the result stays true.
        if (supportDevices != null && !Arrays.asList(supportDevices).contains(AppEnvironment.deviceType)) {
            shouldRemove = true;
        } else if (supportOsArches != null) {
            String deviceArch = AppEnvironment.getInstance().getOsArch();
            if (!TextUtils.isEmpty(deviceArch)) {
                deviceArch = deviceArch.toLowerCase(Locale.ENGLISH);

                boolean supported = false;
                for (String arch : supportOsArches) {
                    // Case-insensitive substring match, so a listed "arm" accepts a device arch of
                    // "armeabi-v7a" or "arm64-v8a".
                    if (deviceArch.contains(arch.toLowerCase(Locale.ENGLISH))) {
                        supported = true;
                        break;
                    }
                }
                if (!supported) {
                    shouldRemove = true;
                    return shouldRemove;
                }

            }
        }

        int sdkInt = AppEnvironment.SDK_VER;
        // An exact match with any excluded level hides the item whatever the bounds say.
        if (excludeAPIs != null) {
            for (int i = 0; i < excludeAPIs.length; i++) {
                if (sdkInt == excludeAPIs[i])
                    return true;
            }
        }
        if (ATTRIBUTE_VALUE_FALLBACK != sinceAPI && sinceAPI > sdkInt) {
            shouldRemove = true;
        } else if (ATTRIBUTE_VALUE_FALLBACK != endAPI && endAPI < sdkInt) {
            shouldRemove = true;
        }
        return shouldRemove;
    }

    /**
     * Removes each recorded hidden key from the group it sat in during analysis. Keys absent from
     * this manager, records without a parent key, and parents that are not PreferenceGroups are
     * skipped. The record itself is kept; only resetRemovedPreferences clears it.
     */
    public void removeHiddenPreferences(PreferenceManager manager) {
        if (null == manager)
            return;
        Iterator<String> keys = preferencesToRemove.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            Preference pref = manager.findPreference(key);
            if (null != pref) {
                String parentKey = preferencesToRemove.optString(key);
                if (!TextUtils.isEmpty(parentKey)) {

                    Preference parent = manager.findPreference(parentKey);

                    if (null != parent && parent instanceof PreferenceGroup) {

                        ((PreferenceGroup) parent).removePreference(pref);
                    }
                }
            }
        }
    }

    /**
     * Puts the red-dot icon on each pending key present in this manager; keys belonging to other
     * screens are skipped and stay pending.
     */
    public void setTipsForPendingPreferences(PreferenceManager manager) {
        for (String key : featuresToNotify) {
            Preference pref = manager.findPreference(key);
            if (null != pref) {
                LogUtils.warn(LOGTAG, "setPreferenceWithTips key=" + key);
                setPreferenceIcon(pref, R.drawable.redpoint);
            }
        }
    }

    /**
     * Handles a tip read on a sub-screen preference. When its header key contains headerPrefixKey
     * and no other registration uses that header, the header in fragmentManager loses its icon,
     * its flag is stored in the AppEnvironment preferences and it leaves featuresToNotify.
     * markTipsAsRead then handles the preference itself. Unregistered keys are ignored.
     */
    public void onPreferenceTipDismissed(String preferenceKey, PreferenceManager preferenceManager, PreferenceManager fragmentManager) {
        if (hasPreferenceKey(preferenceKey)) {
            String headerKey = getHeaderKeyFor(preferenceKey);

            // The count is taken before markTipsAsRead unregisters this preference, so 1 means
            // this record is the last one under the header; a missing header gives an empty key.
            if (headerKey.indexOf(headerPrefixKey) >= 0 && countHeaderKey(headerKey) == 1) {
                Preference headerPreference = fragmentManager.findPreference(headerKey);
                headerPreference.setIcon(android.R.color.transparent);
                SharedPrefUtils.putBoolean(AppEnvironment.getInstance().getPreferences(), FeatureManager.PREF_KEY_FEATURE_PREFIX + headerKey, true);

                featuresToNotify.remove(headerKey);
            }

            markTipsAsRead(preferenceManager.findPreference(preferenceKey));
        }
    }

    /**
     * Marks a registered preference's tip as read. It stores the feature_ flag, unregisters the
     * key and rebuilds featuresToNotify, which also prunes other records already flagged. Each
     * ancestor from getParentChain then loses its icon, gets its own flag in the preference's
     * SharedPreferences and leaves featuresToNotify. Ancestors still in rootChildren go through
     * clearHeaderTip, which also drops them from that list.
     */
    public void markTipsAsRead(Preference preference) {
        final String key = preference.getKey();
        SharedPreferences sp = preference.getSharedPreferences();
        PreferenceManager pm = preference.getPreferenceManager();

        LogUtils.warn(LOGTAG, "markTipsAsRead Before mFeaturesToNotify=" + featuresToMarkup.toString());
        if (hasPreferenceKey(key)) {
            SharedPrefUtils.putBoolean(sp, PREF_KEY_FEATURE_PREFIX + key, true);

            removeFeatureKey(key);
            // Clearing first lets addPreferencesToMarkup rebuild the list from the remaining
            // registrations only.
            featuresToNotify.clear();
            addPreferencesToMarkup(sp);
            LogUtils.warn(LOGTAG, "markTipsAsRead mFeaturesToNotify=" + featuresToMarkup.toString());
            for (String parentKey : getParentChain(key)) {
                LogUtils.warn(LOGTAG, "markTipsAsRead parentKey=" + parentKey);

                if (rootChildren.contains(parentKey)) {
                    clearHeaderTip(pm.findPreference(parentKey));
                } else {
                    setPreferenceIcon(pm.findPreference(parentKey), android.R.color.transparent);
                }
                SharedPrefUtils.putBoolean(sp, PREF_KEY_FEATURE_PREFIX + parentKey, true);
                featuresToNotify.remove(parentKey);
            }
            preference.setIcon(android.R.color.transparent);
            setPreferenceIcon(preference, android.R.color.transparent);
        }
    }

    /**
     * Clears a header's tip only when it was registered on its own: the key must contain
     * headerPrefixKey, and the first record using it must carry no preference key. The icon is
     * cleared, the record removed, the flag stored and the key dropped from featuresToNotify.
     */
    public void tryClearTip(String headerKey, PreferenceManager manager) {
        if (hasHeaderKey(headerKey)
                && headerKey.indexOf(headerPrefixKey) >= 0 && isHeaderOnly(headerKey)) {
            Preference headerPreference = manager.findPreference(headerKey);
            headerPreference.setIcon(android.R.color.transparent);
            removeFeatureKey(headerKey);
            SharedPrefUtils.putBoolean(AppEnvironment.getInstance().getPreferences(), FeatureManager.PREF_KEY_FEATURE_PREFIX + headerKey, true);

            featuresToNotify.remove(headerKey);
        }
    }

    /**
     * Gives the header a transparent color icon and removes it from rootChildren. It then
     * re-applies the icon of the first remaining rootChildren entry, using a transparent drawable
     * when that entry has none.
     */
    private void clearHeaderTip(Preference header) {
        if (legacyMode)
            return;

        header.setIcon(R.color.transparent_background);
        rootChildren.remove(header.getKey());
        if (rootChildren.size() != 0) {
            Preference headerPreference = header.getPreferenceManager().findPreference(rootChildren.get(0));
            if (null != headerPreference) {
                Drawable icon = headerPreference.getIcon();
                if (null == icon) {
                    icon = header.getContext().getResources().getDrawable(android.R.color.transparent);
                }

                // Set a different icon first so the header redraws with its own icon
                headerPreference.setIcon(android.R.color.white);
                headerPreference.setIcon(icon);
            }
        }
    }

    /**
     * Returns the header key of the first record with this preference key that has one, or an
     * empty string when none matches or the key is null.
     */
    public String getHeaderKeyFor(String preferenceKey) {

        String headerKey = "";

        try {
            for (int i = 0; i < featuresToMarkup.length(); i++) {
                JSONObject featureSet = featuresToMarkup.getJSONObject(i);

                if (!featureSet.has(preferenceKeyName)) {
                    continue;
                }

                String prefKey = featureSet.getString(preferenceKeyName);

                if (preferenceKey == null || !preferenceKey.equals(prefKey)) {
                    continue;
                }

                if (featureSet.has(headerKeyName)) {
                    headerKey = featureSet.getString(headerKeyName);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return headerKey;
    }

    /**
     * Counts records, paired or header-only, whose header key equals the argument; returns 0 when
     * none does.
     */
    public int countHeaderKey(String headerKey) {

        int headerCount = 0;

        try {
            for (int i = 0; i < featuresToMarkup.length(); i++) {
                JSONObject featureSet = featuresToMarkup.getJSONObject(i);

                if (!featureSet.has(headerKeyName)) {
                    continue;
                }

                String hdKey = featureSet.getString(headerKeyName);

                if (hdKey == null || !hdKey.equals(headerKey)) {
                    continue;
                }

                headerCount++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return headerCount;
    }


    /**
     * True as soon as any record uses this header key.
     */
    public boolean hasHeaderKey(String headerKey) {

        boolean foundHeaderKey = false;

        try {
            for (int i = 0; i < featuresToMarkup.length(); i++) {
                JSONObject featureSet = featuresToMarkup.getJSONObject(i);

                if (!featureSet.has(headerKeyName)) {
                    continue;
                }

                String hKey = featureSet.getString(headerKeyName);

                if (hKey == null || !hKey.equals(headerKey)) {
                    continue;
                }
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return foundHeaderKey;
    }

    /**
     * Looks only at the first record using this header. It returns true when that record has no
     * preference key or an empty one, and false when it names a preference or when no record uses
     * the header.
     */
    public boolean isHeaderOnly(String headerKey) {

        boolean ret = false;

        try {
            for (int i = 0; i < featuresToMarkup.length(); i++) {
                JSONObject featureSet = featuresToMarkup.getJSONObject(i);

                if (!featureSet.has(headerKeyName)) {
                    continue;
                }

                String hKey = featureSet.getString(headerKeyName);

                if (hKey == null || !hKey.equals(headerKey)) {
                    continue;
                }

                if (featureSet.has(preferenceKeyName) && !TextUtils.isEmpty(featureSet.getString(preferenceKeyName))) {
                    return ret;
                }

                return true;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * True when any record names this preference key; a null argument never matches.
     */
    public boolean hasPreferenceKey(String preferenceKey) {
        boolean ret = false;

        try {
            for (int i = 0; i < featuresToMarkup.length(); i++) {
                JSONObject featureSet = featuresToMarkup.getJSONObject(i);

                if (!featureSet.has(preferenceKeyName)) {
                    continue;
                }

                String prefKey = featureSet.getString(preferenceKeyName);

                if (prefKey != null && prefKey.equals(preferenceKey)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Removes every record whose preference key or header key equals key, decrementing i after
     * each removal so the entry that shifts into that slot is still checked. A header match also
     * drops that header from featuresToNotify; a preference match leaves featuresToNotify
     * untouched.
     */
    public void removeFeatureKey(String key) {
        try {
            for (int i = 0; i < featuresToMarkup.length(); i++) {
                JSONObject featureSet = featuresToMarkup.getJSONObject(i);

                if (featureSet.has(preferenceKeyName)) {
                    String preferenceKeyTmp = featureSet.getString(preferenceKeyName);

                    if (preferenceKeyTmp != null && preferenceKeyTmp.equals(key)) {
                        featuresToMarkup.remove(i--);
                        // Skips the header test, which would otherwise remove a second entry at
                        // the shifted index.
                        continue;
                    }
                }

                if (featureSet.has(headerKeyName)) {
                    String headerKeyTmp = featureSet.getString(headerKeyName);

                    if (headerKeyTmp != null && headerKeyTmp.equals(key)) {
                        featuresToMarkup.remove(i--);
                        featuresToNotify.remove(headerKeyTmp);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the hidden-preference record so the next analysis fills it afresh; parentMap and
     * rootChildren are kept.
     */
    public void resetRemovedPreferences() {
        if (null != preferencesToRemove) {
            preferencesToRemove = new JSONObject();
        }
    }
}
