/*
 * Helpers for a web login flow: parsing redirect URLs into Bundles, reading numbers back out, URL
 * encoding and decoding in UTF-8, building https URIs from Bundle parameters, and checking whether
 * an installed browser supports Custom Tabs. parseResponseUri feeds both the query and the
 * fragment through parseUrlQueryString. getBundleLong reads values from such a Bundle, whose
 * parsed values are strings or string lists.
 */
package games.my.mrgs.authentication.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.browser.customtabs.CustomTabsService;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Utility {

    /**
     * Matches keys like ids[0] and ids[10]: a word followed by a bracketed index.
     */
    private static final Pattern arrayPattern = Pattern.compile("(\\w+)(\\[\\d+\\])");

    private static final String UTF8 = "UTF-8";

    private static final String[] CHROME_PACKAGES = {
            "com.android.chrome",
            "com.chrome.beta",
            "com.chrome.dev"
    };

    public static Bundle parseResponseUri(String url) {
        Uri u = Uri.parse(url);
        Bundle b = parseUrlQueryString(u.getQuery());
        // Fragment values are added after query values, so the fragment wins on a shared key:
        // "cb?code=1#code=2&state=s" gives code "2" and state "s".
        b.putAll(parseUrlQueryString(u.getFragment()));
        return b;
    }

    public static Bundle parseUrlQueryString(String query) {
        Bundle b = new Bundle();
        if (!MRGSStringUtils.isEmpty(query)) {
            String array[] = query.split("&");
            HashMap<String, ArrayList<String>> arrayCollector = new HashMap<>();
            for (String parameter : array) {
                // A pair with more than one "=", such as "a=b=c", splits into three pieces and is
                // skipped. A pair like "a=" loses its trailing empty piece, so it lands in the
                // length-1 branch with the value "".
                String v[] = parameter.split("=");
                try {
                    if (v.length == 2) {
                        String key = URLDecoder.decode(v[0], UTF8);
                        String value = URLDecoder.decode(v[1], UTF8);
                        Matcher matcher = arrayPattern.matcher(key);
                        // Array-style keys are gathered under their base name in the order they
                        // appear, not by the bracketed number: "ids[1]=a&ids[0]=b" gives ids = [a,
                        // b].
                        if (matcher.matches()) {
                            key = matcher.group(1);
                            ArrayList<String> arr = arrayCollector.get(key);
                            if (arr == null) {
                                arr = new ArrayList<>();
                                arrayCollector.put(key, arr);
                            }
                            arr.add(value);
                        } else {
                            b.putString(key, value);
                        }
                    } else if (v.length == 1) {
                        b.putString(URLDecoder.decode(v[0], UTF8), "");
                    }
                } catch (UnsupportedEncodingException e) {
                    MRGSLog.error(e);
                }
            }
            // Lists are written after all plain keys, so a list replaces a plain string stored
            // under the same base name: "ids=x&ids[0]=y" leaves ids as [y].
            if (!arrayCollector.isEmpty()) {
                for (Map.Entry<String, ArrayList<String>> entry : arrayCollector.entrySet()) {
                    b.putStringArrayList(entry.getKey(), entry.getValue());
                }
            }
        }
        return b;
    }

    /**
     * Returns 0 for a null bundle, a missing key, an unparsable string such as "abc", or any other
     * type such as Integer; both "42" and 42L give 42.
     */
    public static long getBundleLong(Bundle b, String key) {
        if (b == null) return 0;
        Object bundleValue = b.get(key);
        long value = 0;
        if (bundleValue instanceof Long) {
            value = (Long) bundleValue;
        } else if (bundleValue instanceof String) {
            try {
                value = Long.parseLong((String) bundleValue);
            } catch (NumberFormatException e) {
                value = 0;
            }
        }
        return value;
    }

    public static String encodeUrl(String value) {
        try {
            // URLEncoder turns spaces into "+", not "%20"; on an encoding failure the input comes
            // back unchanged.
            return URLEncoder.encode(value, UTF8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String decodeUrl(String value) {
        try {
            // As in encodeUrl, the input is returned as it is if UTF-8 decoding is unsupported.
            return URLDecoder.decode(value, UTF8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static Uri buildUri(String authority, String path, Bundle parameters) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority(authority);
        builder.path(path);
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                Object parameter = parameters.get(key);
                // Only String values become query parameters; numbers, lists and other types in
                // the Bundle are skipped without notice.
                if (parameter instanceof String) {
                    builder.appendQueryParameter(key, (String) parameter);
                }
            }
        }
        return builder.build();
    }

    public static boolean isCustomTabSupported(@NonNull Context context) {
        MRGSLog.function();
        PackageManager pm = context.getPackageManager();
        // Get default VIEW intent handler.
        Intent activityIntent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null));

        // Get all apps that can handle VIEW intents.
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, 0);

        // Collects the handlers whose package also offers the Custom Tabs service; the result
        // depends only on whether this list is empty, and its size is just logged.
        List<ResolveInfo> customActivityList = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            // Check if this package also resolves the Custom Tabs service.
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (pm.resolveService(serviceIntent, 0) != null) {
                MRGSLog.vp("MRGSAuthentication found an application supported custom tabs " + info.activityInfo.packageName);
                customActivityList.add(info);
            }
        }
        MRGSLog.vp("MRGSAuthentication total found applications: " + customActivityList.size());
        return !customActivityList.isEmpty();
    }

}
