// Stand-in for the CorePage library (cn.edu.zafu.corepage): a small working replacement written from this app's calls.
package cn.edu.zafu.corepage.core;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import cn.edu.zafu.corepage.base.BaseFragment;

/** The page list: page names mapped to fragment classes, read from assets/page.json ([{"name", "class"}, ...]). */
public class CoreConfig {
    private static final Map<String, String> sPages = new HashMap<>();

    public static void init(Context context) {
        try (InputStream in = context.getAssets().open("page.json")) {
            String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            JSONArray pages = new JSONArray(json);
            for (int i = 0; i < pages.length(); i++) {
                JSONObject page = pages.getJSONObject(i);
                sPages.put(page.getString("name"), page.getString("class"));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read assets/page.json", e);
        }
    }

    /** A new fragment for the named page, with the bundle as its arguments. */
    public static BaseFragment newPage(String pageName, Bundle bundle) {
        String className = sPages.get(pageName);
        if (className == null) {
            throw new IllegalArgumentException("No page named " + pageName + " in page.json");
        }
        try {
            BaseFragment fragment = (BaseFragment) Class.forName(className).getDeclaredConstructor().newInstance();
            if (bundle != null) {
                fragment.setArguments(bundle);
            }
            return fragment;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create page " + pageName, e);
        }
    }
}
