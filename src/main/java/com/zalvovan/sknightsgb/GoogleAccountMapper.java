/*
 * Checks and applies a mapping between player IDs on an account-mapping server over HTTPS, and
 * stores per-scope completion flags in SharedPreferences. Callers first run init and setZone (or
 * setDomain). They then call the static verifyPlayerIdMapping or excutePlayerIdMapping entry
 * points, which pack their arguments into a MappingValues and start an AsyncTask on the singleton.
 * Each task form-encodes its parameters with getPostDataString, posts them to domain plus a fixed
 * path, and parses the JSON reply into a result object. It then hands that result, with the
 * original MappingValues, to a listener on the UI thread. The static fields activity, prefs,
 * gameCode, domain and useLog are shared by every task and helper.
 */
package com.zalvovan.sknightsgb;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.zalvovan.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.zalvovan.crash.CrashReporter;

import org.json.JSONObject;

public class GoogleAccountMapper {
    /**
     * Path appended to domain for the request sent by VerifyPlayerIdMappingTask.
     */
    private final String VERIFY_PLAYERID_MAPPING  = "/google/mapping";
    /**
     * Path appended to domain for the request sent by ExcutePlayerIdMappingTask, which also posts
     * targetPlayerId.
     */
    private final String EXCUTE_PLAYERID_MAPPING = "/google/mapping/target";

    /**
     * Wrapper over the project Log class that prints under TAG only while the static useLog flag
     * is true, so setZone and setUseLog switch all output of this class on or off at once.
     */
    static class InternalLogger {
        public static void d(String msg) {
            if (useLog) {
                Log.d(TAG, msg);
            }
        }

        public static void v(String msg) {
            if (useLog) {
                Log.v(TAG, msg);
            }
        }

        public static void i(String msg) {
            if (useLog) {
                Log.i(TAG, msg);
            }
        }

        public static void e(String msg) {
            if (useLog) {
                Log.e(TAG, msg);
            }
        }

        public static void w(String msg) {
            if (useLog) {
                Log.w(TAG, msg);
            }
        }
    }

    private static final String TAG = "GoogleAccountMapper";

    /**
     * Zone names recognised by setZone; any other non-null zone falls back to the real domain.
     */
    private static final String REAL_ZONE = "real";
    private static final String DEV_ZONE = "dev";

    //계정 모바일 인증 도메인
    private static final String DEFAULT_DOMAIN_REAL = "https://mobileauth.zalvovan.com";
    private static final String DEFAULT_DOMAIN_CPDEV = "https://cpdev-mobileauth.zalvovan.com";

    /**
     * Set only by init and used by SetCompletedAccountMapping to post work to the UI thread.
     */
    private static Activity     activity = null;

    /**
     * Store for the completion flags, keyed by gameScopeKey; while it is null, reads report false
     * and writes are skipped.
     */
    private static SharedPreferences prefs   = null;

    // 게임 코드
    private static String gameCode = null;

    //API 도메인
    private static String domain = null;

    //존
    private static String zone = null;

    // 로그 사용 여부
    private static boolean useLog = false;

    private GoogleAccountMapper() {}

    /**
     * Created on the first getInstance call and reused afterwards; the tasks are inner classes, so
     * they can only be constructed through this outer instance.
     */
    private static GoogleAccountMapper instance = null;
    public static GoogleAccountMapper getInstance() {
        if (null == instance) {
            instance = new GoogleAccountMapper();
        }
        return instance;
    }

    /**
     * Static entry point; the result arrives later through listener.onVerify on the UI thread, not
     * as a return value.
     */
    public static void verifyPlayerIdMapping(String androidId, String playerIdForVerification, String playerIdForLoading, String gameToken, String gameScopeKey, String plusScopeKey, String channelName, com.zalvovan.Result coreSdkResult, VerifyPlayerIdMappingListener listener) {
        GoogleAccountMapper.getInstance().verifyPlayerIdMappingImpl(androidId, playerIdForVerification, playerIdForLoading, gameToken, gameScopeKey, plusScopeKey, channelName, coreSdkResult, listener);
    }

    /**
     * Packs every argument into one MappingValues, which the task reads for the request body and
     * passes back unchanged to the listener.
     */
    private void verifyPlayerIdMappingImpl(String androidId, String playerIdForVerification, String playerIdForLoading, String gameToken, String gameScopeKey, String plusScopeKey, String channelName, com.zalvovan.Result coreSdkResult, VerifyPlayerIdMappingListener listener) {
        MappingValues mappingValues = new MappingValues(androidId, playerIdForVerification, playerIdForLoading, gameToken, gameScopeKey, plusScopeKey, channelName, coreSdkResult);
        VerifyPlayerIdMappingTask verifyPlayerIdMappingTask = new VerifyPlayerIdMappingTask(mappingValues);
        verifyPlayerIdMappingTask.SetListener(listener);
        verifyPlayerIdMappingTask.execute();
    }

    /**
     * Static entry point for applying a mapping to targetPlayerId; the outcome arrives later
     * through listener.onExcute on the UI thread.
     */
    public static void excutePlayerIdMapping(String androidId, String playerIdForVerification, String playerIdForLoading, String gameToken, String gameScopeKey, String plusScopeKey, String targetPlayerId, String channelName, com.zalvovan.Result coreSdkResult, ExcutePlayerIdMappingListener listener) {
        GoogleAccountMapper.getInstance().excutePlayerIdMappingImpl(androidId, playerIdForVerification, playerIdForLoading, gameToken, gameScopeKey, plusScopeKey, targetPlayerId,channelName, coreSdkResult, listener);
    }

    /**
     * targetPlayerId is passed as the AsyncTask argument rather than stored in MappingValues, and
     * the task reads it back as params[0].
     */
    public void excutePlayerIdMappingImpl(String androidId, String playerIdForVerification, String playerIdForLoading, String gameToken, String gameScopeKey, String plusScopeKey, String targetPlayerId, String channelName, com.zalvovan.Result coreSdkResult, ExcutePlayerIdMappingListener listener) {
        MappingValues mappingValues = new MappingValues(androidId, playerIdForVerification, playerIdForLoading, gameToken, gameScopeKey, plusScopeKey, channelName, coreSdkResult);
        ExcutePlayerIdMappingTask excutePlayerIdMappingTask = new ExcutePlayerIdMappingTask(mappingValues);
        excutePlayerIdMappingTask.SetListener(listener);
        excutePlayerIdMappingTask.execute(targetPlayerId);
    }

    /**
     * Writes the flag on the UI thread. Once a scope already reads true, the call returns at once,
     * so a stored true can't be turned back to false through this method.
     */
    public static void SetCompletedAccountMapping(final String gameScopeKey, final boolean bCompleted) {
        if (IsAccountMappingCompleted(gameScopeKey)) {
            return;
        }

        class RunOnUIThread implements Runnable {
            @Override
            public void run() {
                SetCompletedAccountMappingOnUIThread(gameScopeKey, bCompleted);
            }
        }

        // activity is dereferenced here, so calling this before init has supplied a non-null
        // activity throws NullPointerException.
        activity.runOnUiThread(new RunOnUIThread());
    }

    /**
     * commit writes synchronously on the UI thread. While prefs is unset, nothing is written and
     * nothing is logged.
     */
    private static void SetCompletedAccountMappingOnUIThread(String gameScopeKey, boolean bCompleted) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(gameScopeKey, bCompleted);
            editor.commit();
            InternalLogger.d("[Mapping Action - Write] gameScopeKey -> " + gameScopeKey + ", Completed -> " + bCompleted);
        }
    }

    /**
     * Returns false both when the key was never written and when init has not yet set prefs.
     */
    public static boolean IsAccountMappingCompleted(String gameScopeKey) {
        boolean bCompleted = false;
        if (prefs != null) {
            bCompleted = prefs.getBoolean(gameScopeKey, false);
        }
        InternalLogger.d("[Mapping Action - Read] gameScopeKey -> " + gameScopeKey + ", Completed -> " + bCompleted);
        return bCompleted;
    }

    /**
     * Must run before SetCompletedAccountMapping and before either task, since the request body
     * reads gameCode and the UI-thread posting reads activity.
     */
    public static void init(Activity activity, SharedPreferences prefs, String gameCode) {
        GoogleAccountMapper.activity = activity;
        GoogleAccountMapper.prefs = prefs;
        GoogleAccountMapper.gameCode = gameCode;
    }

    public static String getGameCode() {
        return gameCode;
    }

    /**
     * Sets the base URL directly; a later setZone call with a non-null zone overwrites it.
     */
    public static void setDomain(String domain) {
        GoogleAccountMapper.domain = domain;
    }

    /**
     * Picks the base URL and the logging flag together. "dev" selects the cpdev domain with
     * logging on, while "real" or any other value selects the real domain with logging off. A null
     * zone leaves domain and useLog unchanged but still stores null as the zone. Example:
     * setZone("qa") gives DEFAULT_DOMAIN_REAL with useLog false.
     */
    public static void setZone(String zone) {
        if (null != zone) {
            if (zone.equals(REAL_ZONE)) {
                domain = DEFAULT_DOMAIN_REAL;
                useLog = false;
            } else if (zone.equals(DEV_ZONE)) {
                domain = DEFAULT_DOMAIN_CPDEV;
                useLog = true;
            } else {
                domain = DEFAULT_DOMAIN_REAL;
                useLog = false;
            }
        }
        GoogleAccountMapper.zone = zone;
    }

    public static boolean getUseLog()
    {
        return useLog;
    }

    /**
     * Overrides the flag chosen by setZone until the next setZone call with a non-null zone.
     */
    public static void setUseLog(boolean useLog) {
        GoogleAccountMapper.useLog = useLog;
    }

    /**
     * Builds an application/x-www-form-urlencoded body. Each key and each value's toString is
     * UTF-8 URL-encoded, and the two are joined by "=". Example: {"playerId":"a&b c"} gives
     * "playerId=a%26b+c", and two keys give two such pairs joined by one "&". An empty object
     * yields an empty string.
     */
    public static String getPostDataString(JSONObject jsonParams) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator itr = jsonParams.keys();
        while(itr.hasNext()){

            String key= (String)itr.next();
            Object value = jsonParams.get(key);

            // The first flag keeps a "&" from leading the string; every later pair gets the
            // separator in front of it.
            if (first) {
                first = false;
            }
            else {
                result.append("&");
            }

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Runs the verification request off the UI thread and maps the reply to a
     * MappingVerificationResult, which onPostExecute delivers.
     */
    class VerifyPlayerIdMappingTask  extends AsyncTask<Void, Void, MappingVerificationResult> {
        /**
         * Success value of the resultCode field inside the JSON body, checked only after the HTTP
         * status is 200.
         */
        private final int INTERNAL_RESULT_SUCCESS = 200;
        VerifyPlayerIdMappingListener verifyPlayerIdMappingListener = null;
        /**
         * Held so the same values can be handed back to the listener together with the result.
         */
        MappingValues incommingMappingValues = null;

        public VerifyPlayerIdMappingTask(MappingValues mappingValues) {
            incommingMappingValues = mappingValues;
        }

        public void SetListener(VerifyPlayerIdMappingListener listener) {
            verifyPlayerIdMappingListener = listener;
        }

        @Override
        protected MappingVerificationResult doInBackground(Void... unused) {
            HttpsURLConnection conn = null;
            BufferedReader      in = null;
            OutputStream        outputStream = null;
            BufferedWriter      writer = null;

            try {
                // Applied after openConnection and before getOutputStream connects, so the socket
                // factory and hostname verifier are in place for the handshake; any exception it
                // throws lands in the generic catch.
                SSLCertification sslCertification = new SSLCertification();
                JSONObject params = new JSONObject();

                String URLString = domain + VERIFY_PLAYERID_MAPPING;
                URL url = new URL(URLString);

                conn = (HttpsURLConnection)url.openConnection();
                sslCertification.disableCert(conn);
                // Both timeouts are 15 seconds; when one expires, a SocketTimeoutException is
                // thrown and caught below as error -2.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");

                // setDoOutput is required so getOutputStream can write the POST body.
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setDefaultUseCaches(false);

                // JSONObject.put with a null value removes the key, so an unset gameCode, player
                // ID or token is left out of the body instead of being sent.
                params.put("gameCode", getGameCode());
                params.put("playerId", incommingMappingValues.getPlayerIdForVerification());
                params.put("gameToken", incommingMappingValues.getGameToken());
                params.put("gameScopeKey", incommingMappingValues.getGameScopeKey());
                params.put("plusScopeKey", incommingMappingValues.getPlusScopeKey());

                // getOutputStream opens the connection, so connect and TLS failures surface here
                // and are turned into INTERNAL_EXCEPTION results.
                outputStream = conn.getOutputStream();
                writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                InternalLogger.d("[Domain-API] -> " + URLString);
                String paramString = getPostDataString(params);
                // Only the parameter names are logged so the game token stays out of the log
                InternalLogger.d("[POST-Parameters] -> " + params.names());
                writer.write(paramString);
                // flush pushes the buffered body into the connection before getResponseCode sends
                // the request.
                writer.flush();

                // getResponseCode completes the request and reads the status; only 200 leads to
                // parsing the body.
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {

                    in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    // Only the first line of the response body is read
                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    while((line = in.readLine()) != null) {
                        sb.append(line);
                        // Because of this break, a JSON body spread over several lines is cut
                        // short and then fails to parse, which gives INTERNAL_EXCEPTION with error
                        // 0.
                        break;
                    }

                    String responseString = sb.toString();
                    JSONObject responseObject = new JSONObject(responseString);
                    // getInt and getString throw JSONException when a field is absent or of the
                    // wrong type; the generic catch turns that into INTERNAL_EXCEPTION with error
                    // 0.
                    int resultCode = responseObject.getInt("resultCode");
                    String resultMessage = responseObject.getString("resultMessage");

                    InternalLogger.d("[HTTP-Result] HTTP Response code -> " + responseCode);
                    InternalLogger.d("[HTTP-Result] HTTP Response string -> " + responseString);

                    if (resultCode == INTERNAL_RESULT_SUCCESS) {
                        JSONObject layerData = responseObject.getJSONObject("resultData");
                        int returnValue = layerData.getInt("returnVal");
                        // The constants compared here have the values 0, 1 and 2. So returnVal 0,
                        // 1, 2, -2 and -3 all give code COMPLETE. A returnVal of 3 gives
                        // FOUND_TWO_PLAYER_IDS when both IDs are non-empty, and VERIFICATION_ERROR
                        // otherwise. Any other value, such as 5, gives VERIFICATION_ERROR. In
                        // every case returnVal is kept as the error field.
                        if (returnValue != MappingVerificationResult.COMPLETE && returnValue != MappingVerificationResult.FOUND_TWO_PLAYER_IDS && returnValue != MappingVerificationResult.VERIFICATION_ERROR && returnValue != -2 && returnValue != -3) {
                            if (returnValue == 3) {
                                String gameScopePlayerId = layerData.getString("gameScopePlayerId");
                                String plusScopePlayerId = layerData.getString("plusScopePlayerId");
                                // An empty ID, for example gameScopePlayerId "", downgrades
                                // returnVal 3 to VERIFICATION_ERROR while both IDs are still
                                // passed on in the result.
                                if (gameScopePlayerId == null || gameScopePlayerId.isEmpty() || plusScopePlayerId == null || plusScopePlayerId.isEmpty()) {
                                    return new MappingVerificationResult(MappingVerificationResult.VERIFICATION_ERROR, returnValue, "Result code is 200, but playerId is invalid.",gameScopePlayerId, plusScopePlayerId);
                                } else {
                                    return new MappingVerificationResult(MappingVerificationResult.FOUND_TWO_PLAYER_IDS, returnValue, resultMessage, gameScopePlayerId, plusScopePlayerId);
                                }
                            } else {
                                return new MappingVerificationResult(MappingVerificationResult.VERIFICATION_ERROR, returnValue, resultMessage, null, null);
                            }
                        } else {
                            return new MappingVerificationResult(MappingVerificationResult.COMPLETE, returnValue, resultMessage, null, null);
                        }
                    } else {
                        // The server answered with HTTP 200 but a resultCode other than 200, which
                        // becomes the error field.
                        return new MappingVerificationResult(MappingVerificationResult.VERIFICATION_ERROR, resultCode, resultMessage, null, null);
                    }
                } else {
                    InternalLogger.d("[HTTP-Error] Response code -> " + responseCode + " Response -> " + conn.getResponseMessage());
                    // getResponseMessage supplies the HTTP reason phrase as the message.
                    return new MappingVerificationResult(MappingVerificationResult.HTTP_ERROR, responseCode, conn.getResponseMessage(), null, null);
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                // -2 marks a timeout so listeners can tell it apart from other exceptions, which
                // carry 0.
                return new MappingVerificationResult(MappingVerificationResult.INTERNAL_EXCEPTION, -2, e.getMessage(), null, null);
            } catch (Exception e) {
                e.printStackTrace();
                return new MappingVerificationResult(MappingVerificationResult.INTERNAL_EXCEPTION, 0, e.getMessage(), null, null);
            } finally {
                // Each close has its own try, so one failure doesn't skip the rest. Failures go to
                // CrashReporter and are not rethrown, so the result already returned from the try
                // block still reaches onPostExecute.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception outex) {
                        outex.printStackTrace();
                        CrashReporter.logHandledException(outex);
                    }
                }

                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception wrex) {
                        wrex.printStackTrace();
                        CrashReporter.logHandledException(wrex);
                    }
                }

                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception inex) {
                        inex.printStackTrace();
                        CrashReporter.logHandledException(inex);
                    }
                }

                // Runs last, after every stream is closed.
                if (conn != null) conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(MappingVerificationResult verificationResult) {
            if (verifyPlayerIdMappingListener != null) {
                if (null == verificationResult) {
                    verificationResult = new MappingVerificationResult(MappingVerificationResult.INTERNAL_EXCEPTION, -1, "Verification result is null.", null, null);
                    verifyPlayerIdMappingListener.onVerify(verificationResult, incommingMappingValues);
                } else {
                    verifyPlayerIdMappingListener.onVerify(verificationResult, incommingMappingValues);
                }
            }
        }
    }

    /**
     * Follows the same request flow as VerifyPlayerIdMappingTask, but posts to the mapping path
     * with the added targetPlayerId and maps the reply to MappingExcutionResult.
     */
    class ExcutePlayerIdMappingTask  extends AsyncTask<String, Void, MappingExcutionResult> {
        private final int INTERNAL_RESULT_SUCCESS = 200;
        ExcutePlayerIdMappingListener excutePlayerIdMappingListener = null;
        MappingValues incommingMappingValues = null;

        public ExcutePlayerIdMappingTask(MappingValues mappingValues) {
            incommingMappingValues = mappingValues;
        }

        public void SetListener(ExcutePlayerIdMappingListener listener) {
            excutePlayerIdMappingListener = listener;
        }

        @Override
        protected MappingExcutionResult doInBackground(String... params) {
            HttpsURLConnection conn = null;
            OutputStream outputStream = null;
            BufferedWriter writer = null;
            BufferedReader in = null;

            try {
                SSLCertification sslCertification = new SSLCertification();
                // Named params2 because params already names the AsyncTask argument array.
                JSONObject params2 = new JSONObject();

                String URLString = domain + EXCUTE_PLAYERID_MAPPING;
                String targetPlayerId = params[0];
                URL url = new URL(URLString);

                conn = (HttpsURLConnection)url.openConnection();
                sslCertification.disableCert(conn);
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");

                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setDefaultUseCaches(false);

                params2.put("gameCode", getGameCode());
                params2.put("playerId", incommingMappingValues.getPlayerIdForVerification());
                params2.put("gameToken", incommingMappingValues.getGameToken());
                params2.put("gameScopeKey", incommingMappingValues.getGameScopeKey());
                params2.put("plusScopeKey", incommingMappingValues.getPlusScopeKey());
                params2.put("targetPlayerId", targetPlayerId);

                outputStream = conn.getOutputStream();
                writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                InternalLogger.d("[Domain-API] -> " + URLString);
                String paramString = getPostDataString(params2);
                // Only the parameter names are logged so the game token stays out of the log
                InternalLogger.d("[POST-Parameters] -> " + params2.names());
                writer.write(paramString);
                writer.flush();

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {

                    in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    // Only the first line of the response body is read
                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    while((line = in.readLine()) != null) {

                        sb.append(line);
                        break;
                    }

                    String responseString = sb.toString();
                    JSONObject responseObject = new JSONObject(responseString);
                    int resultCode = responseObject.getInt("resultCode");
                    String resultMessage = responseObject.getString("resultMessage");

                    InternalLogger.d("[HTTP-Result] HTTP Response code -> " + responseCode);
                    InternalLogger.d("[HTTP-Result] HTTP Response string -> " + responseString);


                    if (resultCode == INTERNAL_RESULT_SUCCESS) {
                        JSONObject layerData = responseObject.getJSONObject("resultData");
                        int returnValue = layerData.getInt("returnVal");
                        // The compared constants have the values 0 and 2, so returnVal 0, 1, 2, -2
                        // and -3 give COMPLETE and any other value, such as 4, gives
                        // EXCUTION_ERROR. In both cases returnVal becomes the error field.
                        if (returnValue != MappingExcutionResult.COMPLETE && returnValue != 1 && returnValue != MappingExcutionResult.EXCUTION_ERROR && returnValue != -2 && returnValue != -3) {
                            return new MappingExcutionResult(MappingExcutionResult.EXCUTION_ERROR, returnValue, resultMessage);
                        } else {
                            return new MappingExcutionResult(MappingExcutionResult.COMPLETE, returnValue, resultMessage);
                        }
                    } else {
                        // HTTP 200 with a resultCode other than 200; resultCode is passed on as
                        // the error field.
                        return new MappingExcutionResult(MappingExcutionResult.EXCUTION_ERROR, resultCode, resultMessage);
                    }
                } else {
                    InternalLogger.d("[HTTP-Error] Response code -> " + responseCode + " Response -> " + conn.getResponseMessage());
                    return new MappingExcutionResult(MappingExcutionResult.HTTP_ERROR, responseCode, conn.getResponseMessage());
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                // -2 marks a timeout, matching the verification task.
                return new MappingExcutionResult(MappingExcutionResult.INTERNAL_EXCEPTION, -2, e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                return new MappingExcutionResult(MappingExcutionResult.INTERNAL_EXCEPTION, 0, e.getMessage());
            } finally {
                // Each close failure is reported to CrashReporter and swallowed, so the returned
                // result stands.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception outex) {
                        outex.printStackTrace();
                        CrashReporter.logHandledException(outex);
                    }
                }

                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception wrex) {
                        wrex.printStackTrace();
                        CrashReporter.logHandledException(wrex);
                    }
                }

                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception inex) {
                        inex.printStackTrace();
                        CrashReporter.logHandledException(inex);
                    }
                }

                if (conn != null) conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(MappingExcutionResult excutionResult) {
            if (excutePlayerIdMappingListener != null) {
                if (null == excutionResult) {
                    excutionResult = new MappingExcutionResult(MappingExcutionResult.INTERNAL_EXCEPTION, -1, "Excution result is null.");
                    excutePlayerIdMappingListener.onExcute(excutionResult, incommingMappingValues);
                } else {
                     excutePlayerIdMappingListener.onExcute(excutionResult, incommingMappingValues);
                }
            }
        }
    }

    /**
     * Called at most once per task, on the UI thread, and only when a listener was set.
     */
    public interface VerifyPlayerIdMappingListener {
        void onVerify(MappingVerificationResult verificationResult, MappingValues mappingValues);
    }

    /**
     * Non-static inner class created by the verification task. code is one of the five constants
     * below, and error holds the HTTP status, resultCode, returnVal, -2, 0 or -1, depending on the
     * path taken.
     */
    public class MappingVerificationResult {
        public static final int COMPLETE = 0;
        public static final int FOUND_TWO_PLAYER_IDS = 1;
        public static final int VERIFICATION_ERROR = 2;
        public static final int HTTP_ERROR = 3;
        public static final int INTERNAL_EXCEPTION = 4;

        private int code = 0;
        private int error = 0;
        private String message = "";
        private String gameScopePlayerId = "";
        private String plusScopePlayerId = "";

        @Override
        public String toString() {
            // Example for code 0, error 1 and message "ok": "MappingVerificationResult{, Code=0,
            // Error=1 Message=ok}". The player IDs are not included.
            StringBuilder builder = new StringBuilder(128);
            builder.append("MappingVerificationResult");
            builder.append("{");
            builder.append(", Code=");
            builder.append(code);
            builder.append(", Error=");
            builder.append(error);
            builder.append(" Message=");
            builder.append(message);
            builder.append("}");
            return builder.toString();
        }

        public MappingVerificationResult(int code, int error, String message, String gameScopePlayerId, String plusScopePlayerId) {
            this.code = code;
            this.error = error;
            this.message = message;
            this.gameScopePlayerId = gameScopePlayerId;
            this.plusScopePlayerId = plusScopePlayerId;
        }

        public int getCode() {
            return code;
        }

        public int getError() {
            return error;
        }

        public String getMessage() {
            return message;
        }

        public boolean isCompleted() {
            return (code == COMPLETE);
        }

        /**
         * True only for returnVal 3 with both IDs non-empty; in that case the two getters below
         * hold those IDs.
         */
        public boolean isFoundTowPlayerIds() {
            return (code == FOUND_TWO_PLAYER_IDS);
        }

        /**
         * Null unless the reply's returnVal was 3, which is the only case where the task reads the
         * IDs.
         */
        public String getGameScopePlayerId() {
            return gameScopePlayerId;
        }

        public String getPlusScopePlayerId() {
            return plusScopePlayerId;
        }
    }

    /**
     * Called at most once per task, on the UI thread, and only when a listener was set.
     */
    public interface ExcutePlayerIdMappingListener {
        void onExcute(MappingExcutionResult excutionResult, MappingValues mappingValues);
    }

    /**
     * code is one of the four constants below; no code 1 exists here, even though returnVal 1 is
     * counted as COMPLETE.
     */
    public class MappingExcutionResult {
        public static final int COMPLETE = 0;
        public static final int EXCUTION_ERROR = 2;
        public static final int HTTP_ERROR = 3;
        public static final int INTERNAL_EXCEPTION = 4;

        private int code = 0;
        private int error = 0;
        private String message = "";

        @Override
        public String toString() {
            // Same layout as the verification result, for example "MappingExcutionResult{, Code=2,
            // Error=5 Message=fail}".
            StringBuilder builder = new StringBuilder(128);
            builder.append("MappingExcutionResult");
            builder.append("{");
            builder.append(", Code=");
            builder.append(code);
            builder.append(", Error=");
            builder.append(error);
            builder.append(" Message=");
            builder.append(message);
            builder.append("}");
            return builder.toString();
        }

        public MappingExcutionResult(int code, int error, String message) {
            this.code = code;
            this.error = error;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public int getError() {
            return error;
        }

        public String getMessage() {
            return message;
        }

        public boolean isCompleted() {
            return (code == COMPLETE);
        }
    }

    /**
     * Configures each HTTPS connection before it connects; a new instance is created for every
     * request.
     */
    class SSLCertification {
        public SSLCertification() {
        }

        /**
         * Installs the platform default hostname verifier and a socket factory from a new TLS
         * SSLContext. Initialising that context with null key managers, trust managers and random
         * source makes it use the installed defaults. Any failure propagates to the calling task's
         * catch.
         */
        public void disableCert(HttpsURLConnection conn) throws Exception {
            conn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            conn.setSSLSocketFactory(sslContext.getSocketFactory());
        }
    }



    /**
     * Carries the caller's arguments through a task and back to its listener. bReset records
     * whether Reset cleared the fields and no setter has run since.
     */
    static class MappingValues {
        /**
         * Stays false when the full constructor is used; only the no-argument constructor and
         * Reset set it to true.
         */
        private boolean bReset = false;
        private String androidId = null;
        private String playerIdForVerification = null;
        private String playerIdForLoading = null;
        private String gameToken = null;
        private String gameScopeKey = null;
        private String plusScopeKey = null;
        private String channelName = null;
        private com.zalvovan.Result result = null;

        /**
         * Starts in the reset state, so IsReset reports true until a setter runs.
         */
        public MappingValues() {
            Reset();
        }

        /**
         * Leaves bReset false, so a value built here reports IsModified true even when every
         * argument is null.
         */
        public MappingValues(String androidId, String playerIdForVerification, String playerIdForLoading, String gameToken, String gameScopeKey, String plusScopeKey, String channelName, com.zalvovan.Result result) {
            this.androidId = androidId;
            this.playerIdForVerification = playerIdForVerification;
            this.playerIdForLoading = playerIdForLoading;
            this.gameToken = gameToken;
            this.gameScopeKey = gameScopeKey;
            this.plusScopeKey = plusScopeKey;
            this.channelName = channelName;
            this.result = result;
        }

        public void Reset() {
            bReset = true;
            androidId = null;
            playerIdForVerification = null;
            playerIdForLoading = null;
            gameToken = null;
            gameScopeKey = null;
            plusScopeKey = null;
            channelName = null;
            result = null;
        }

        public boolean IsReset() {
            return bReset;
        }

        /**
         * Called by every setter so that IsModified turns true after any field change.
         */
        private void Modified() {
            bReset = false;
        }

        public boolean IsModified() {
            return !bReset;
        }

        /**
         * Goes through the full constructor, so the copy reports IsModified even when this
         * instance is reset; the Result reference is shared, not duplicated.
         */
        public MappingValues Copy() {
            return new MappingValues(androidId, playerIdForVerification, playerIdForLoading, gameToken, gameScopeKey, plusScopeKey, channelName, result);
        }

        public String getAndroidId() {
            return androidId;
        }

        public void setAndroidId(String androidId) {
            this.androidId = androidId;
            Modified();
        }

        public String getPlayerIdForVerification() {
            return playerIdForVerification;
        }

        public void setPlayerIdForVerification(String playerIdForVerification) {
            this.playerIdForVerification = playerIdForVerification;
            Modified();
        }

        public String getPlayerIdForLoading() {
            return playerIdForLoading;
        }

        public void setPlayerIdForLoading(String playerIdForLoading) {
            this.playerIdForLoading = playerIdForLoading;
            Modified();
        }

        public String getGameToken() {
            return gameToken;
        }

        public void setGameToken(String gameToken) {
            this.gameToken = gameToken;
            Modified();
        }

        public String getGameScopeKey() {
            return gameScopeKey;
        }

        public void setGameScopeKey(String gameScopeKey) {
            this.gameScopeKey = gameScopeKey;
            Modified();
        }

        public String getPlusScopeKey() {
            return plusScopeKey;
        }

        public void setPlusScopeKey(String plusScopeKey) {
            this.plusScopeKey = plusScopeKey;
            Modified();
        }

        public String getChannel() {
            return channelName;
        }

        public void setChannel(String channel) {
            this.channelName = channel;
            Modified();
        }

        /**
         * With copy true, a new Result is built from the code and message, which dereferences
         * result and so needs it to be non-null. With copy false, the same reference, possibly
         * null, is returned.
         */
        public com.zalvovan.Result getResult(boolean copy) {
            return (copy)? new com.zalvovan.Result(result.getCode(), result.getMessage()) : result;
        }

        public void setResult(com.zalvovan.Result result) {
            this.result = result;
            Modified();
        }
    }

}
