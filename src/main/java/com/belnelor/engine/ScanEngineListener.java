/*
 * Callbacks a scan task makes as a scan starts, progresses, finishes or is cancelled.
 */
package com.belnelor.engine;

public interface ScanEngineListener {
    public void onScanStarted();
    public void onScanFinished();
    public void onScanProgress(int progress, ScanEvent result);
    public void onScanCancelled();
}
