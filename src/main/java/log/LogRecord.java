/*
 * Holds one scan-log row's package, app name, diagnosis and type, fixed at construction;
 * log.ScanLogger builds these from its query.
 */
package log;

/**
 * One package's row of the scan log.
 */
public class LogRecord {
    private final String packageName;
    /**
     * Null when the package's record was stored without a name and no earlier name was kept.
     */
    private final String appName;
    private final String diagnosis;
    private final int type;

    public LogRecord(String packageName, String appName, String diagnosis, int type) {
        this.packageName = packageName;
        this.appName = appName;
        this.diagnosis = diagnosis;
        this.type = type;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public String getDiagnosis() {
        return diagnosis;
    }

    public int getType() {
        return type;
    }
}
