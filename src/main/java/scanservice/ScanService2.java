/*
 * Runs a scan through ScanEngine, counts progress events and collects detections, then opens a
 * result screen. onCreate initializes the engine; each onStartCommand reads the call type from the
 * intent and restarts the engine with the inner callback, which receives start, progress, finish
 * and cancel events and works on this service's fields. When callType equals reservCallType, start
 * and finish also send broadcasts whose actions come from string resources, with fixed actions as
 * fallback. Finishing or cancelling launches the result activity and stops the service.
 */
package scanservice;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.text.TextUtils;

import com.belnelor.engine.ScanEngine;
import com.belnelor.engine.ScanEngineListener;
import com.belnelor.engine.ScanEvent;

import java.util.ArrayList;

import app.util.AppNameResolver;

import f1.MalwareEntry;

public class ScanService2 extends Service
{
    /**
     * Progress events counted since the last finish, sent with the result and reset to 0
     * afterwards.
     */
    private int totalNum;
    private int malwareNum;

    /**
     * Compared with callType to mark a reservation scan; it is static and not assigned in this
     * class, so it holds the Java default 0 unless set from outside.
     */
    public static int reservCallType;

    /**
     * Stays null when initialization throws; onStartCommand then starts no scan.
     */
    private ScanEngine engine = null;
    private ScanCallback scanCallback;

    // 예약 검사 제어용 액션
    private final String startAction = "com.belnelor.nosmobilelight.RESERV_SERVICE_START";
    private final String stopAction  = "com.belnelor.nosmobilelight.RESERV_SERVICE_STOP";

    private ArrayList<MalwareEntry> malwareList;

    /**
     * Holds -1 when the starting intent has no calltype extra.
     */
    private int callType;

    private void initEngine()
    {
        try
        {
            // The engine is initialized with this context before getInstance is asked for it; any
            // exception is swallowed.
            ScanEngine.init(this);
            engine = ScanEngine.getInstance();
            scanCallback = new ScanCallback();
        }
        catch(Exception e)
        {}
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        initEngine();
        malwareList = new ArrayList<MalwareEntry>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // With no intent, or no engine after a failed initialization, no scan starts and the call
        // type is left unchanged.
        if(intent != null && engine != null)
        {
            callType = intent.getIntExtra("calltype", -1);

            engine.restart(scanCallback , callType , null,false);
        }
        return START_NOT_STICKY;
    }

    private class ScanCallback implements ScanEngineListener
    {
        @Override
        public void onScanStarted()
        {
            if(malwareList == null)
            {
                malwareList = new ArrayList<MalwareEntry>();
            }

            if(callType == reservCallType)
            {
                Intent intent = new Intent();

                // 예약 검사 시작에 대한 브로드캐스트
                try
                {
                    Resources resources = getResources();
                    // getIdentifier returns 0 when no such string exists, and getString(0) then
                    // throws, which the catch turns into the fixed start action.
                    int id = resources.getIdentifier("broadcast_reserv_scan_start", "string", getPackageName());
                    String action = resources.getString(id);

                    // An empty resource string falls back to the same fixed action.
                    if(!TextUtils.isEmpty(action))
                    {
                        intent.setAction(action);
                    }
                    else
                    {
                        intent.setAction(startAction);
                    }
                }
                catch(Exception e)
                {
                    intent.setAction(startAction);
                }

                getApplicationContext().sendBroadcast(intent);
            }
        }

        @Override
        public void onScanFinished()
        {
            Intent intent;

            if(callType == reservCallType)
            {
                intent = new Intent();
                // 예약 검사 종료에 대한 브로드캐스트
                try
                {
                    Resources resources = getResources();
                    int id = resources.getIdentifier("broadcast_reserv_scan_stop", "string", getPackageName());
                    String action = resources.getString(id);

                    if(!TextUtils.isEmpty(action))
                    {
                        intent.setAction(action);
                    }
                    else
                    {
                        intent.setAction(stopAction);
                    }
                }
                catch(Exception e)
                {
                    intent.setAction(stopAction);
                }

                getApplicationContext().sendBroadcast(intent);
            }


            //리소스에 지정된 액션으로 결과 화면 실행
            try
            {
                Resources resources = getResources();
                int id = resources.getIdentifier("intent_scan_result", "string", getPackageName());
                // Same lookup as for the broadcast: a missing or empty intent_scan_result string
                // opens the fixed SCANRESULT action instead.
                String actionText = resources.getString(id);

                if(!TextUtils.isEmpty(actionText))
                {
                    intent = new Intent(actionText);
                }
                else
                {
                    intent = new Intent("com.belnelor.SCANRESULT");
                }
            }
            catch(Exception e)
            {
                intent = new Intent("com.belnelor.SCANRESULT");
            }

            intent.putExtra("totalNum", totalNum);
            intent.putExtra("malwareNum", malwareNum);
            // Required because the activity is started from the application context, not from an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if(callType == reservCallType)
            {
                intent.putExtra("calltype", "reserv");
            }

            getApplicationContext().startActivity(intent);

            // Counts are cleared before stopping so a later scan in the same instance starts from
            // zero.
            totalNum = 0;
            malwareNum = 0;

            stopSelf();
        }

        @Override
        public void onScanProgress(int progress, ScanEvent event)
        {
            // The first entry is read without a size check, so every progress event must carry at
            // least one entry.
            String packageName = event.entries.get(0).target;

            totalNum++;

            // Only events of kind 8192 can add a detection.
            if(event.kind == 8192)
            {
                String path = event.entries.get(0).target;
                Integer type = event.entries.get(0).type;

                // An entry with an empty target or null type is skipped, and malwareNum then stays
                // unchanged.
                if(!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(path) && type != null)
                {
                    MalwareEntry item = new MalwareEntry(path, packageName, type);

                    malwareNum++;
                    malwareList.add(item);
                }


            }

            // This check runs for every event kind, so an entry of type 1 refreshes its app name
            // whether or not it was recorded as a detection.
            if(event.entries.get(0).type == 1 && !TextUtils.isEmpty(packageName))
            {
                AppNameResolver.updateAppName(getApplicationContext(), packageName);
            }
        }

        @Override
        public void onScanCancelled()
        {
            // Unlike onScanFinished, the result screen opens with no counts or call type and no
            // broadcast is sent.
            Intent intent;
            //리소스에 지정된 액션으로 결과 화면 실행
            try
            {
                Resources resources = getResources();
                int id = resources.getIdentifier("intent_scan_result", "string", getPackageName());
                String actionText = resources.getString(id);

                if(!TextUtils.isEmpty(actionText))
                {
                    intent = new Intent(actionText);
                }
                else
                {
                    intent = new Intent("com.belnelor.SCANRESULT");
                }
            }
            catch(Exception e)
            {
                intent = new Intent("com.belnelor.SCANRESULT");
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);

            stopSelf();
        }
    }
}
