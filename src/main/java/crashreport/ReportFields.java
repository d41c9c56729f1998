/*
 * Fixes, in the static block, the list of ACRA report fields to collect and a flag string built
 * from IS_SILENT. The list keeps the array's order, 29 fields from REPORT_ID to
 * SHARED_PREFERENCES.
 */
package crashreport;

import java.util.Arrays;
import java.util.List;

import org.acra.ReportField;

public abstract class ReportFields{

    public static final List reportFields;
    public static final String silentFlag;

    static{
        ReportField[] fieldsArray = new ReportField[]{
            ReportField.REPORT_ID,
            ReportField.APP_VERSION_CODE,
            ReportField.APP_VERSION_NAME,
            ReportField.PACKAGE_NAME,
            ReportField.FILE_PATH,
            ReportField.PHONE_MODEL,
            ReportField.BRAND,
            ReportField.PRODUCT,
            ReportField.ANDROID_VERSION,
            ReportField.BUILD,
            ReportField.TOTAL_MEM_SIZE,
            ReportField.AVAILABLE_MEM_SIZE,
            ReportField.BUILD_CONFIG,
            ReportField.CUSTOM_DATA,
            ReportField.IS_SILENT,
            ReportField.STACK_TRACE,
            ReportField.INITIAL_CONFIGURATION,
            ReportField.CRASH_CONFIGURATION,
            ReportField.DISPLAY,
            ReportField.USER_COMMENT,
            ReportField.USER_EMAIL,
            ReportField.USER_APP_START_DATE,
            ReportField.USER_CRASH_DATE,
            ReportField.DUMPSYS_MEMINFO,
            ReportField.LOGCAT,
            ReportField.INSTALLATION_ID,
            ReportField.DEVICE_FEATURES,
            ReportField.ENVIRONMENT,
            ReportField.SHARED_PREFERENCES
            };
        // Arrays.asList gives a fixed-size view backed by fieldsArray. add or remove throws
        // UnsupportedOperationException, while set writes through even though the field is final.
        reportFields = Arrays.asList(fieldsArray);

        // '-' joined with IS_SILENT's string form, which for an enum constant without its own
        // toString is the constant's name.
        silentFlag = "-" + ReportField.IS_SILENT;
    }
}
