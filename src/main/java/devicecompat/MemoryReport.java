/*
 * Builds a snapshot of heap and system memory, storage space, device identity and values reported
 * by the device helper, and serializes part of it to JSON. collectReport fills a fresh instance in
 * one pass. toJson writes only the storage, naming, screen, network, input, backlight and location
 * values, so the memory fields stay out of the JSON. screenWidth and screenHeight are static and
 * not set in this class, so every instance reports the same values.
 */
package devicecompat;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import events.LogEvent;

import org.json.JSONException;
import org.json.JSONObject;

import p6.LocationTracker;

import uk.org.xibo.xmds.DeviceIdentity;
import uk.org.xibo.xmds.XmdsConfig;
import uk.org.xibo.xmds.XmdsLogger;

public final class MemoryReport{
  
    /**
     * The memory fields hold whole MiB, while the two space fields hold bytes.
     */
    public long maxMemory = 0, totalMemory = 0, availableMemory = 0, availableRam = 0, availableSpace = 0, totalSpace = 0;
    public double availableSpacePercent = 0.0;
    public int backlight = 100;
    public static int screenWidth, screenHeight;
    public String deviceName, inputSource, lanIpAddress, packageName, applicationName;

    public static MemoryReport collectReport(Context context){
        try{
            MemoryReport report = new MemoryReport();
            
            /*
            * Get Heap memory
            * */
            Runtime runtime = Runtime.getRuntime();
            // Dividing by 1048576 gives whole mebibytes, truncated: a 268435456-byte maximum heap
            // becomes 256.
            report.maxMemory = runtime.maxMemory()/1048576L;
            report.totalMemory = runtime.totalMemory()/1048576L;
               
            /*
            * Get system memory
            * */
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(memoryInfo);
        
            //set the available system memory
            report.availableMemory = memoryInfo.availMem / 1048576L;
            report.availableRam = report.availableMemory;

            //report the space of the custom storage directory when one is in use
            report.availableSpace = new StatFs(DeviceIdentity.useCustomStorage ? DeviceIdentity.customStoragePath : context.getFilesDir().getPath()).getAvailableBytes();
            report.totalSpace = new StatFs(DeviceIdentity.useCustomStorage ? DeviceIdentity.customStoragePath : context.getFilesDir().getPath()).getTotalBytes();
            // Math.round yields a whole number, so 3 of 8 GiB gives 37.5, stored as 38.0.
            report.availableSpacePercent = Math.round((double)report.availableSpace/(double)report.totalSpace*100);
            
            String deviceName = "";
            try{
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // API 26 and up read the IMEI, and older levels read the device id. A
                // SecurityException leaves deviceName empty, while other failures reach the outer
                // catch.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    deviceName = tm.getImei();
                else
                    deviceName = tm.getDeviceId();
            }catch(SecurityException e){}

            report.deviceName = deviceName;
            // The first getHelper call in the process creates the shared helper with this context,
            // and later calls reuse it.
            report.lanIpAddress = CompatHelper.getHelper(context).getLanIpAddress();
            report.packageName = XmdsConfig.getPackageName(context);
            report.applicationName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            report.inputSource = CompatHelper.getHelper(context).getInputSource();

            report.backlight = CompatHelper.getHelper(context).getBacklight();
            
            return report;
        }catch(Exception e){
            String errorMessage = e.getMessage();
            XmdsLogger.log(new LogEvent(context, 1, "Memory Report - getFullReport", errorMessage), true);
            return new MemoryReport();
        }
    }
    
    public JSONObject toJson() throws JSONException{
        JSONObject json = new JSONObject();

        // JSONObject.put with a null value removes the key, so null strings, such as those of a
        // default report, are left out.
        json.put("availableSpace", availableSpace);
        json.put("totalSpace", totalSpace);
        json.put("packageName", packageName);
        json.put("applicationName", applicationName);
        json.put("deviceName", deviceName);
        json.put("width", screenWidth);
        json.put("height", screenHeight);
        json.put("lanIpAddress", lanIpAddress);
        json.put("inputSource", inputSource);
        json.put("backlight", backlight);
        
        // Latitude and longitude are added only while LocationTracker.hasLocation is true.
        if(LocationTracker.hasLocation){
            json.put("latitude", LocationTracker.location.getLatitude());
            json.put("longitude", LocationTracker.location.getLongitude());
        }

        return json;
    }
}
