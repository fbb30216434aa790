package com.brilavo.punch;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

/**
 * Receives FCM messages and rebroadcasts selected data fields to the main screen.
 */
public class Firebase_MSG_service extends FirebaseMessagingService {


    /**
     * FCM calls this for data messages, and for notification messages only while the app is in the
     * foreground.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> map = remoteMessage.getData();
        JSONObject object = new JSONObject(map);
        String jsonData = object.toString();
        Log.e("asd",jsonData);

        Log.d("asd", "onMessageReceived: " + remoteMessage.getData());
        // data-only messages carry no notification part
        if (remoteMessage.getNotification() != null) {
            Log.d("asd", "getNotification: " + remoteMessage.getNotification().getBody());
        }

        // forward the push payload to the main screen's receiver
        Intent intent = new Intent();
        // The action must match the filter the receiver registers, or the broadcast reaches
        // nothing.
        intent.setAction("com.brilavo.punch.Punch_main.myReceiver");
        // only this app's screens may read the payload
        intent.setPackage(getPackageName());
        // A key missing from the payload yields a null extra; the receiver takes a missing
        // alerttime as no expiry.
        intent.putExtra("messageid", remoteMessage.getData().get("messageid"));
        intent.putExtra("pushid", remoteMessage.getData().get("pushid"));
        intent.putExtra("alerttime", remoteMessage.getData().get("alerttime"));
        intent.putExtra("innerbody", remoteMessage.getData().get("innerbody"));
        intent.putExtra("innertitle", remoteMessage.getData().get("innertitle"));
        sendBroadcast(intent);
    }


}
