/*
 * Acts as a go-between for starting an activity for a result when the caller can't receive one
 * directly. startIntentForResult packs the destination intent and a ResultReceiver into extras and
 * starts this activity normally. onCreate then launches the destination for a result.
 * onActivityResult forwards the returned intent through the receiver and finishes.
 */
package games.my.mrgs.authentication.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import games.my.mrgs.MRGSLog;

/**
 * Активити удаляемая после старта дочернего Intent'а
 * чтобы получить результат запроса родительского Activity
 * когда это не доступно.
 */
public class ResultReceiverActivity extends Activity {

    private static final int REQUEST_CODE = 9001;
    private static final String DST_INTENT = "DST_INTENT";
    private static final String SRC_RESULT = "SRC_RESULT";

    public static final String RESULT = "ACTIVITY_RESULT";
    public static final int RESULT_OK = Activity.RESULT_OK;
    /**
     * Same value as Activity.RESULT_CANCELED; an error is sent with an empty bundle that has no
     * RESULT entry.
     */
    public static final int RESULT_ERROR = 0;

    private ResultReceiver resultReceiver;

    public static void startIntentForResult(Activity activity, Intent intent, ResultReceiver resultReceiver) {
        Intent receiverIntent = new Intent(activity, ResultReceiverActivity.class);
        Bundle extras = new Bundle();
        extras.putParcelable(DST_INTENT, intent);
        extras.putParcelable(SRC_RESULT, resultReceiver);
        receiverIntent.putExtras(extras);
        // Started without a result request; the outcome comes back only through the receiver.
        activity.startActivity(receiverIntent);
    }

    /**
     * The destination starts once: onStart runs again when it returns, before its result arrives,
     * and a recreated activity is still waiting for that result.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        resultReceiver = extras.getParcelable(SRC_RESULT);
        if (resultReceiver == null) {
            closeWithError("receiver no set!!!");
            return;
        }
        Intent intent = extras.getParcelable(DST_INTENT);
        if (intent == null) {
            closeWithError("destination intent no set!!!");
            return;
        }
        if (savedInstanceState == null) {
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code used in onCreate closes the activity. The destination's own result
        // code is not forwarded, so the receiver always gets RESULT_OK with the returned intent,
        // which may be null.
        if (requestCode == REQUEST_CODE) {
            close(data);
        }
    }

    private void closeWithError(String msg) {
        MRGSLog.d("ResultReceiverActivity failed: " + msg);
        resultReceiver.send(RESULT_ERROR, new Bundle());
        finish();
    }

    private void close(Intent intent) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(RESULT, intent);
        resultReceiver.send(RESULT_OK, bundle);
        finish();
    }

}
