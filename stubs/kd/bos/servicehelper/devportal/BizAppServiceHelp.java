// Stand-in for the host platform: which app each form belongs to, as the start registers it.
package kd.bos.servicehelper.devportal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BizAppServiceHelp {

    private static final Map<String, String> APP_IDS = new ConcurrentHashMap<>();

    public static void registerForm(String formNum, String appId) {
        APP_IDS.put(formNum, appId);
    }

    public static String getAppIdByFormNum(String formNum) {
        return APP_IDS.get(formNum);
    }
}
