package com.dalvira.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.android.arouter.utils.Consts;
import com.blankj.utilcode.util.Utils;

import java.util.Arrays;
import java.util.HashSet;

import org.robolectric.RuntimeEnvironment;

/**
 * The app's part that the library relies on, set up as an app would under Robolectric: utilcode,
 * ARouter and the main screen at /app/aty/main. The example and the tests share it.
 */
public class ExampleApp {
    public static final String MAIN_PATH = "/app/aty/main";
    private static final String ROUTES = Consts.ROUTE_ROOT_PAKCAGE + ".ARouter$$";

    /** The app's main screen, which the library opens after an offline disconnect. */
    public static class MainActivity extends Activity {
    }

    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Utils.init(app);
        // Robolectric's PackageInfo has no versionName and ARouter's APK scan finds nothing, so
        // ARouter reads its own routes from its cache.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "1.0";
        app.getSharedPreferences(Consts.AROUTER_SP_CACHE_KEY, Context.MODE_PRIVATE).edit()
                .putString(Consts.LAST_VERSION_NAME, info.versionName)
                .putInt(Consts.LAST_VERSION_CODE, info.versionCode)
                .putStringSet(Consts.AROUTER_SP_KEY_MAP, new HashSet<>(Arrays.asList(
                        ROUTES + "Root$$arouterapi", ROUTES + "Providers$$arouterapi")))
                .commit();
        ARouter.init(app);
        ARouter.getInstance().addRouteGroup(atlas -> atlas.put(MAIN_PATH,
                RouteMeta.build(RouteType.ACTIVITY, MainActivity.class, MAIN_PATH, "app", -1, Integer.MIN_VALUE)));
    }
}
