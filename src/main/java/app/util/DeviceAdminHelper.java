/*
 * Finds the active device admin component that belongs to a given package and opens the system
 * settings screen for that admin, where it can be deactivated. removeAdminAndUninstall starts the
 * uninstall prompt first and then this admin screen.
 */
package app.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class DeviceAdminHelper {
    public static void launchDeviceAdminSettings(Context context, String packageToRemove) {
        List<ComponentName> activeAdminList;
        try {
            // getActiveAdmins is reached through reflection, and any failure in loading the class,
            // finding the method or invoking it returns silently without opening anything.
            Class<?> devicePolicyManagerClass = context.getClassLoader().loadClass("android.app.admin.DevicePolicyManager");
            Object devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            Method getActiveAdminsMethod = devicePolicyManagerClass.getMethod("getActiveAdmins");
            activeAdminList = (List<ComponentName>) getActiveAdminsMethod.invoke(devicePolicyManager);
        } catch (Exception e) {
            return;
        }
        if (activeAdminList == null) {
            return;
        }
        Iterator<ComponentName> adminIterator = activeAdminList.iterator();
        while (true) {
            if (!adminIterator.hasNext()) {
                return;
            }
            ComponentName adminComponent = adminIterator.next();
            // Only the first admin owned by the package is shown; if none matches, the loop ends
            // and nothing is started.
            if (adminComponent.getPackageName().equals(packageToRemove)) {
                Intent deviceAdminAddIntent = new Intent();
                deviceAdminAddIntent.setComponent(new ComponentName("com.android.settings", "com.android.settings.DeviceAdminAdd"));
                deviceAdminAddIntent.putExtra("android.app.extra.DEVICE_ADMIN", adminComponent);
                context.startActivity(deviceAdminAddIntent);
                return;
            }
        }
    }

    public static void removeAdminAndUninstall(Context context, String packageToRemove) {
        AppNameResolver.uninstallPackage(context, packageToRemove);
        launchDeviceAdminSettings(context, packageToRemove);
    }
}
