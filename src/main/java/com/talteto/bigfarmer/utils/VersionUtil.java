/*
 * Reads the app's version name and checks form input against fixed patterns: ID numbers with a
 * checksum, decimals, phone numbers, passwords, name characters and surrogate characters. The
 * methods stand alone and share no state. String.matches must match the whole string. Every check
 * throws NullPointerException on a null string.
 */
package com.talteto.bigfarmer.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionUtil {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name yields an empty string, not null.
            return "";
        }
    }

    /**
     * 18位身份证号码（末位校验码可为X）或15位老号码
     */
    public static boolean isIdCardOk(Context context, String idCard) {
        if (idCard.matches("\\d{15}")) {
            return true;
        }
        if (!idCard.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        // Each of the first 17 digits is multiplied by its weight and the products are summed. The
        // sum mod 11 picks the expected last character from the string below, which is compared
        // case-insensitively with the 18th.
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(idCard.charAt(17));
    }

    /**
     * 数字或者小数
     */
    public static boolean isNumber(String str) {
        return str.matches("\\d+(\\.\\d+)?");
    }

    /**
     * 11位手机号码
     */
    public static boolean isPhone(String phone) {
        return phone.matches("1[3-9]\\d{9}");
    }

    /**
     * 6到16位字母或数字
     */
    public static boolean isPswOk(String psw) {
        return psw.matches("[A-Za-z0-9]{6,16}");
    }

    /**
     * 姓名中含有字母、数字、汉字以外的字符
     */
    public static boolean isSpecialCode(String str) {
        return !str.matches("[A-Za-z0-9\\u4e00-\\u9fa5]*");
    }

    /**
     * 文字中含有表情等四字节字符
     */
    public static boolean isSpecialCode2(String str) {
        for (int i = 0; i < str.length(); i++) {
            // A surrogate char means a code point outside the Basic Multilingual Plane.
            if (Character.isSurrogate(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
