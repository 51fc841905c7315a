/*
 * Checks a purchase with a server over HTTPS in the background while a please-wait dialog is
 * shown. onPreExecute opens the dialog on the UI thread. doInBackground builds a query from the
 * package name, SKU, purchase data, an optional payload and an optional extra parameter, then
 * reads a JSON reply. onPostExecute closes the dialog and hands the VerifyResponse to the
 * listener, which must therefore be non-null.
 */
package purchase;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import app.common.net.RequestParams;
import app.common.net.StreamUtils;
import app.res.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyPurchaseTask extends AsyncTask<String, String, VerifyPurchaseTask.VerifyResponse> {
    public static class VerifyResponse {
        /**
         * The server's "code" field, -1 after an I/O failure, or 1 whenever no code could be
         * obtained.
         */
        public int code;
        public String productSku;

        public VerifyResponse(int code, String productSku) {
            this.code = code;
            this.productSku = productSku;
        }

        @Override
        public String toString() {
            return "VerifyResponse{" +
                    "code=" + code +
                    ", productSku='" + productSku + '\'' +
                    '}';
        }
    }

    private final Context context;
    private ProgressDialog progressDialog;
    private VerifyListener listener;
    private String serverUrl;
    private String productSku;
    private String purchaseData;
    private String developerPayload;


    public VerifyPurchaseTask(VerifyListener listener, String secret, String serverUrl, String productSku, String purchaseData, Context context, String developerPayload) {
        this.listener = listener;
        this.context = context;
        this.serverUrl = serverUrl;
        this.productSku = productSku;
        this.purchaseData = purchaseData;
        this.developerPayload = developerPayload;
    }

    @Override
    protected VerifyResponse doInBackground(String... param) {

        InputStream inputStream = null;

        try {
            // Only the purchase data, the payload and the extra parameter are URL-encoded; the
            // package name and SKU are appended as they are.
            String enc_signature = URLEncoder.encode(purchaseData, "UTF-8");

            StringBuilder url = new StringBuilder();
            url.append(serverUrl);
            url.append("?");
            // Query keys are byte arrays from RequestParams, turned into strings with the platform
            // default charset.
            url.append(new String(RequestParams.packageNameKey));
            url.append("=");
            url.append(context.getPackageName());
            url.append("&");

            url.append(new String(RequestParams.productSkuKey));
            url.append("=");
            url.append(productSku);
            url.append("&");

            url.append(new String(RequestParams.purchaseDataKey));
            url.append("=");
            url.append(enc_signature);
            url.append("&");

            url.append(new String(RequestParams.unusedKey));
            url.append("=");
            url.append("wedontusethisanymoreontheserver");


            // The payload pair is added only when the payload is non-empty.
            if (!TextUtils.isEmpty(developerPayload)) {
                url.append("&");
                url.append(new String(RequestParams.payloadKey));
                url.append("=");
                url.append(URLEncoder.encode(developerPayload, "UTF-8"));
            }


            // Only the first argument passed to execute() is sent; any further ones are ignored.
            if (param != null && param.length > 0) {
                url.append("&");
                url.append(new String(RequestParams.paramKey));
                url.append("=");
                url.append(URLEncoder.encode(param[0], "UTF-8"));
            }


            URL requestUrl = new URL(url.toString());
            // serverUrl must use https: for another scheme this cast throws ClassCastException,
            // which none of the catch blocks handle.
            inputStream = ((HttpsURLConnection) requestUrl.openConnection()).getInputStream();
            if (null != inputStream) {
                String res;
                res = StreamUtils.readString(inputStream);

                // An empty body or the literal "null" is treated as no reply, and so is JSON
                // without an integer "code"; all of these reach the final return with code 1.
                if (!TextUtils.isEmpty(res) && !"null".equals(res)) {
                    try {
                        JSONObject confirmObj = new JSONObject(res);
                        return new VerifyResponse(confirmObj.getInt("code"), productSku);
                    } catch (JSONException e) {
                        Log.w("VerifyPurchaseTask", "Json exception for response " + res);
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            Log.w("VerifyPurchaseTask", "IOException for product " + productSku);
            return new VerifyResponse(-1, productSku);
        }

        return new VerifyResponse(1, productSku);

    }

    @Override
    protected void onPostExecute(VerifyResponse res) {
        super.onPostExecute(res);

        // The dialog is dismissed only if it exists and is still showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        listener.onVerifyComplete(res);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Created on the UI thread with an empty title and kept in the field so that onPostExecute
        // can dismiss it.
        progressDialog = ProgressDialog.show(context, "", context.getString(Strings.msg_please_wait));
    }
}
