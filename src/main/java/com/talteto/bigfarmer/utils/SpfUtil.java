/*
 * Wraps two private SharedPreferences stores, "app_bigframer" and "app_bigframer2", with save and
 * read helpers that dispatch on the value's type. saveValue, getValue and clearValues use the
 * first store; saveValue2 and getValue2 use the second. saveUserInfo copies the login JSON into
 * the first store one field at a time through saveValue, and getToken reads the stored token back.
 * Every method catches its own exceptions and only prints them, so callers see a failure only as a
 * missing value or a null return.
 */
package com.talteto.bigfarmer.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class SpfUtil {

    /**
     * Chooses the editor call from the runtime type of oValue: Integer, String or Boolean. Any
     * other type writes nothing, including null or a JSONArray returned by JSONObject.get, yet
     * commit still runs. A String equal to "null", which org.json's getString yields for a JSON
     * null, is stored as an empty string.
     */
    public static void saveValue(Context context, String sKey, Object oValue) {
        try {
            SharedPreferences sp = context.getSharedPreferences("app_bigframer", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            if (oValue instanceof Integer)
                editor.putInt(sKey, (Integer) oValue); // 如果是int型。。
            else if (oValue instanceof String)
                editor.putString(sKey, oValue.equals("null") ? "" : (String) oValue); // 如果是字符串型。。
            else if (oValue instanceof Boolean)
                editor.putBoolean(sKey, (Boolean) oValue); // 如果是boolean型。。

            // commit is synchronous, so the value is persisted before this method returns.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same dispatch on the second store, but only Integer and String are written, and the
     * literal "null" is kept as it is.
     */
    public static void saveValue2(Context context, String sKey, Object oValue) {
        try {
            SharedPreferences sp = context.getSharedPreferences("app_bigframer2", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            if (oValue instanceof Integer)
                editor.putInt(sKey, (Integer) oValue); // 如果是int型。。
            else if (oValue instanceof String)
                editor.putString(sKey, (String) oValue); // 如果是字符串型。。

            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The type of oDefault picks the getter, and so decides how the stored value is read. A
     * default of any other type, or null, makes the method return null. If the key holds a value
     * of a different type, the getter throws ClassCastException; it is printed, and null is
     * returned instead of the default.
     */
    public static Object getValue2(Context context, String sKey, Object oDefault) {

        Object oValue = null;

        try {
            SharedPreferences sp = context.getSharedPreferences("app_bigframer2", Context.MODE_PRIVATE);

            if (oDefault instanceof Integer)
                oValue = sp.getInt(sKey, (Integer) oDefault); // 如果是int型。。
            else if (oDefault instanceof String)
                oValue = sp.getString(sKey, (String) oDefault); // 如果是字符串型。。
            else if (oDefault instanceof Boolean)
                oValue = sp.getBoolean(sKey, (Boolean) oDefault); // 如果是boolean型。。

        } catch (Exception e) {
            e.printStackTrace();
        }

        return oValue;
    }

    /**
     * Reads the first store by the same rules as getValue2. For example, getValue(ctx, "Name", "")
     * returns the stored string, or "" when the key is absent.
     */
    public static Object getValue(Context context, String sKey, Object oDefault) {

        Object oValue = null;

        try {
            SharedPreferences sp = context.getSharedPreferences("app_bigframer", Context.MODE_PRIVATE);

            if (oDefault instanceof Integer)
                oValue = sp.getInt(sKey, (Integer) oDefault); // 如果是int型。。
            else if (oDefault instanceof String)
                oValue = sp.getString(sKey, (String) oDefault); // 如果是字符串型。。
            else if (oDefault instanceof Boolean)
                oValue = sp.getBoolean(sKey, (Boolean) oDefault); // 如果是boolean型。。

        } catch (Exception e) {
            e.printStackTrace();
        }

        return oValue;
    }

    /**
     * Returns "" when no token has been stored, because the default passed is an empty String.
     */
    public static String getToken(Context context) {

        return (String) getValue(context, "Access_Token", "");
    }

    /**
     * Removes every key of the first store only; values in the second store are kept.
     */
    public static void clearValues(Context context) {

        try {
            SharedPreferences sp = context.getSharedPreferences("app_bigframer", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.clear();
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each field is read with getString or get, and these throw when a key is missing. The catch
     * then ends the method: fields saved before that key stay committed, and the later ones keep
     * their old values. Each saveValue call commits on its own.
     */
    public static void saveUserInfo(Context context, JSONObject jlogin) {

        try {
            saveValue(context, "AppID", jlogin.getString("AppID"));
            saveValue(context, "Access_Token", jlogin.getString("Access_Token"));
            saveValue(context, "ExpireTime", jlogin.getString("ExpireTime"));
            saveValue(context, "Name", jlogin.getString("Name"));
            saveValue(context, "MobilePhone", jlogin.getString("MobilePhone"));
            saveValue(context, "Portrait", jlogin.getString("Portrait"));
            saveValue(context, "StatusCode", jlogin.getString("StatusCode"));

            String ForumTopics = jlogin.getString("ForumTopicsType");
            saveValue(context, "ForumTopicsType", ForumTopics);

            // This stores the raw value; the getString write of the same key further down runs
            // later and replaces it, so the final stored value is a String.
            saveValue(context, "CallMan", jlogin.get("CallMan"));
            saveValue(context, "RealName", jlogin.getString("RealName"));

            String IDNumber;
            // A JSON null reads as the string "null" and is turned into ""; saveValue applies the
            // same rule to the other string fields.
            if (jlogin.getString("IDNumber").equals("null")) {
                IDNumber = "";
            } else {
                IDNumber = jlogin.getString("IDNumber");
            }
            String AddressM;
            if (jlogin.getString("Address").equals("null")) {
                AddressM = "";
            } else {
                AddressM = jlogin.getString("Address");
            }
            String PlantCrop;
            if (jlogin.getString("PlantCrop").equals("null")) {
                PlantCrop = "";
            } else {
                PlantCrop = jlogin.getString("PlantCrop");
            }
            saveValue(context, "IDNumber", IDNumber);
            saveValue(context, "City", jlogin.getString("City"));
            saveValue(context, "County", jlogin.getString("County"));
            saveValue(context, "Province", jlogin.getString("Province"));

            saveValue(context, "ProvinceID", jlogin.getString("ProvinceID"));
            saveValue(context, "CityID", jlogin.getString("CityID"));
            saveValue(context, "CountyID", jlogin.getString("CountyID"));

            saveValue(context, "IDNumberPictureFront", jlogin.getString("IDNumberPictureFront"));
            saveValue(context, "IDNumberPictureVerso", jlogin.getString("IDNumberPictureVerso"));
            saveValue(context, "PlantArea", jlogin.getString("PlantArea"));
            saveValue(context, "PlantCrop", jlogin.getString("PlantCrop"));
            saveValue(context, "PlantCropCode", jlogin.getString("PlantCropCode"));

            saveValue(context, "Address", jlogin.getString("Address"));
            // Records the installed app's version name; the server's version goes under the
            // separate key serviceVersion.
            saveValue(context, "version", VersionUtil.getVersionName(context));

            saveValue(context, "NotByReason", jlogin.getString("NotByReason"));

            saveValue(context, "serviceVersion", jlogin.getString("version"));

            // Resets the goAttention flag to false on every login save.
            saveValue(context, "goAttention", false);

            saveValue(context, "MemberExpertTypeCode", jlogin.getString("MemberExpertTypeCode"));

            saveValue(context, "MemberCompany", jlogin.getString("MemberCompany"));

            saveValue(context, "CallMan", jlogin.getString("CallMan"));

            saveValue(context, "MyTools", jlogin.getString("MyTools"));

            // get returns the raw value, so only an Integer, String or Boolean result is stored
            // here; any other type leaves the key unchanged.
            saveValue(context, "MyService", jlogin.get("MyService"));

            saveValue(context, "MyServiceCode", jlogin.get("MyServiceCode"));

            saveValue(context, "ServiceArea", jlogin.get("ServiceArea"));

            saveValue(context, "ServiceAreaNewIds", jlogin.get("ServiceAreaNewIds"));

            // Converted to its JSON text because saveValue cannot store an array or object
            // directly.
            saveValue(context, "CertificateImageList", jlogin.get("CertificateImageList").toString());

            saveValue(context, "IsComplyRule", jlogin.get("IsComplyRule"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
