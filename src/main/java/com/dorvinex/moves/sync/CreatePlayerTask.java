/*
 * Registers the signed-in user's details with the backend off the UI thread and passes the
 * server's reply to the callback. doInBackground collects the push token and a device label, puts
 * a placeholder in place of a missing email, and calls MovesApi.saveUserDetails. onPostExecute
 * then delivers the result on the UI thread. The listener must also be a Context, because it is
 * cast to one for the API call.
 */
package com.dorvinex.moves.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;
import com.dorvinex.cyraria.model.MyBean;
import com.dorvinex.moves.api.MovesApi;
import com.dorvinex.moves.api.MyBeanCallback;

import java.io.IOException;

public class CreatePlayerTask extends AsyncTask<Void, Void, MyBean> {

    MyBeanCallback listener;
    String email, displayName, photoUrl;

    public CreatePlayerTask(String email, String displayName, String photoUrl, MyBeanCallback listener) {
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.listener = listener;
    }

    @Override
    protected MyBean doInBackground(Void... params) {
        String notificationToken = FirebaseInstanceId.getInstance().getToken();
        String deviceName = Build.DEVICE + "-" + Build.MODEL;

        MyBean b = null;

        try {
            if (email == null) {
                email = "noemail";
            }
            b = MovesApi.saveUserDetails(email, displayName, photoUrl, notificationToken, deviceName, 0, (Context) listener);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This is null after an IOException, so onMyBean must accept null.
        return b;
    }

    @Override
    protected void onPostExecute(MyBean myBean) {
        listener.onMyBean(myBean);
    }
}
