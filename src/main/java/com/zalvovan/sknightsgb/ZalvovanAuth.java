/*
 * Signs the player in, links social channels, and reports every outcome to MainActivity as named
 * system messages. InitZalvovan creates the session and calls SignIn. The sign-in and channel
 * listeners feed OnSignInComplete and OnChannelSignInComplete, which either end an automatic login
 * through CheckSocialConnect or report a manual connect. connectToChannel and authenticateGoogle
 * link a channel; for GooglePlus, a used-channel-id result can start remapping
 * (StartGoogleAccountMapping, SelectAccountNameAndLevel, MoveGoogleAccountMappingStep), which
 * shares the cached ids, values and the repair flag as instance state. Profiles from each channel
 * are turned into the inner Profile class, and Facebook friends are resolved to player ids in
 * chained batches of FacebookListLoadCount.
 */
package com.zalvovan.sknightsgb;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.zalvovan.EveryZalvovan;
import com.zalvovan.Facebook;
import com.zalvovan.GooglePlus;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zalvovan.crash.CrashReporter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZalvovanAuth {

    /**
     * Log tag for general sign-in messages; TAG2 below tags the channel-connect and
     * account-mapping traces, so filtering on one tag shows one flow.
     */
    private String TAG = "zalvovan";
    private String TAG2 = "GoogleAccountMapper";
    /**
     * Set only by InitZalvovan, and only when Session.createSession returns true. SignIn,
     * connectToChannel, ReceiveAccountNameAndLevel and both disconnect methods use it directly, so
     * InitZalvovan must run first; getPlayerID is the one reader that checks for null.
     */
    private Session session;
    /**
     * Holds the last value given to OnSignInComplete. When true, SignIn replays that success
     * instead of contacting the session, unless fromUI clears it first.
     */
    private boolean signInComplete = false;
    /**
     * Highest-ranked channel connected during the current login, ranked Facebook over GooglePlus
     * over EveryZalvovan by OnChannelSignInComplete. It decides whether a newly connected
     * channel's profile is requested, and SignIn resets it to null.
     */
    private String socialChannel = null;
    //true = 로비화면전 호출로 자동로그인 진행 , false = 로비화면의 로그인버튼으로 연결작업하는 수동 로그인
    private boolean bLoginProcess = false;

    /**
     * When false, the used-channel-id branch of connectToChannel skips all Google remapping and
     * loads the option's player at once. Changed only through SetEnabledGoogleAccountMapping.
     */
    private boolean bEnabledGoogleAccountMapping = true;
    /**
     * Game-scope and plus-scope player ids returned when verification finds two players.
     * SelectAccountNameAndLevel and MoveGoogleAccountMappingStep use them as the two choices and
     * to check the target afterwards. StartGoogleAccountMapping sets both to null before each
     * verification request.
     */
    private String cachedGameScopePlayerId = null;
    private String cachedPlusScopePlayerId = null;
    /**
     * Player id sent as the mapping target by the most recent SelectAccountNameAndLevel. After the
     * success popup closes, it is compared with cachedGameScopePlayerId to choose between loading
     * and a repair disconnect.
     */
    private String cachedTargetPlayerId = null;
    /**
     * Copy of the verification inputs, kept when two player ids are found. The later selection
     * step receives only an index and ids, so it resends these values. The object is created on
     * first use and updated in place afterwards.
     */
    private GoogleAccountMapper.MappingValues cachedMappingValues = null;
    /**
     * Counts HTTP errors from mapping execution since the last two-id verification. The first
     * error shows a retry popup; the second and later ones end the attempt.
     */
    private int mappingExcutionHttpErrorOccuredCount = 0;
    /**
     * Set true only after the repair disconnect succeeds, just before authenticateGoogle runs
     * again. While it is set, a failed reconnect shows ShowConnectFailAccountPoup instead of the
     * usual failure UI, and OnChannelSignInComplete does not end the login process. Each reconnect
     * outcome, success or failure, clears it again.
     */
    private boolean bCompletedAccountMappingJustNow = false;

    /**
     * Creates the session, enabling the plus scope only when createSession succeeds; otherwise the
     * field keeps its earlier value. Returns the field right after SignIn starts, without waiting.
     * The sign-in result arrives later through OnSignInComplete.
     */
    public Session InitZalvovan(boolean fromUI) {
        // Session 초기화.
        if (Session.createSession(MainActivity.sMainActivity)) {
            session = Session.getInstance();
            GooglePlus.setAddPlusScope(true);
        }

        // Game services are initialised whether or not a new session was created, and before
        // SignIn starts.
        GooglePlayGameService.Initialize();

        // 자동 접속.
        SignIn(fromUI);
        return session;
    }

    /**
     * fromUI forces a real sign-in by clearing signInComplete. Otherwise an earlier success is
     * replayed through OnSignInComplete with a null Result. Each call starts a login process and
     * forgets the recorded social channel. session must already be set by InitZalvovan.
     */
    public void SignIn(boolean fromUI){
        // Marks an automatic login in progress. OnChannelSignInComplete then ends it through
        // CheckSocialConnect instead of pushing the manual connect-result messages.
        bLoginProcess = true;
        socialChannel = null;
        if(fromUI)
            signInComplete = false;

        // Replay path: MainActivity receives success again with a null Result, and no session call
        // is made.
        if(signInComplete == true){
            OnSignInComplete(true, null);
            return;
        }
        // 세션 연결.
        Session.SignInListener signInListener = new Session.SignInListener() {
            @Override
            public void onSignIn(Result result) {
                Log.i("ZalvovanS Auth", "[signInListener] " + result.toString());
                // 세션 연결 성공/실패 유무를 출력.
                if (result.isSuccess()) {
                    //성공
                    Log.i(TAG, "SignIn success");
                    OnSignInComplete(true, result);
                } else {

                    // 채널 연결 옵션 선택이 필요한 경우
                    if (327681 == result.getCode()) {
                        Log.i(TAG, "SignIn fail. channelConnectOptionList");
                        List<Session.ChannelConnectOption> optionList = optionArray;
                        for (int i = 0; i < optionList.size(); i++) {
                            if(optionList.get(i).getType() == Session.ChannelConnectOptionType.Cancel) {
                                ReceiveAccountNameAndLevel(i);
                            }
                        }
                        // Reported to OnSignInComplete as true even though the session result is a
                        // failure, so signInComplete becomes true and a later non-UI SignIn
                        // replays success.
                        OnSignInComplete(true, result);
                    }
                    else {
                        // 연결 실패
                        Log.i(TAG, "SignIn fail. result : " + result);
                        // Any other failure stores false, so the next SignIn contacts the session
                        // again.
                        OnSignInComplete(false, result);
                    }
                }
            }
        };

        // 채널 세션 연결.
        Session.ChannelSignInListener channelSignInListener = new Session.ChannelSignInListener() {
            // Each channel result, success or not, is forwarded with its channel name. This
            // listener is registered on the session before session.signIn is called, so it is in
            // place when sign-in starts.
            @Override
            public void onChannelSignIn(Result result, String channel) {
                Log.i("ZalvovanS Auth", "[ChannelSignInListener] " + result.toString() );
                if (result.isSuccess()) {
                    Log.i(TAG, "channelSignIn Success");
                    MessageUtil.debug_toast("channelSignIn Success : " + channel);
                    OnChannelSignInComplete(true, channel, result);
                } else {
                    Log.i(TAG, "channelSignIn Fail");
                    MessageUtil.debug_toast("channelSignIn Fail : " + channel);
                    OnChannelSignInComplete(false, channel, result);
                }
            }
        };
        // 채널 세션 리스너 등록.
        session.setChannelSignInListener(channelSignInListener);
        // 세션 연결.
        session.signIn(signInListener);
    }

    /**
     * Records the outcome for SignIn's replay shortcut and forwards it unchanged. signInResult is
     * null when SignIn replays.
     */
    public void OnSignInComplete(boolean result, Result signInResult)
    {
        signInComplete = result;
        MainActivity.sMainActivity.OnSignInComplete(result, signInResult);
    }

    /**
     * Handles every channel connect and disconnect outcome. Called from the channel listener,
     * connectToChannel, ReceiveAccountNameAndLevel and both disconnect methods; the disconnects
     * pass false and a null Result. It pushes SocialLoginOK, ranks the channel, then ends an
     * automatic login or reports a manual connect or disconnect.
     */
    public void OnChannelSignInComplete(boolean result , String channel, Result signInResult)
    {
        Log.d(TAG2, "[OnChannelSignInComplete] isSuccess -> " + result + "Channel -> " + channel);

        if(result) {
            MainActivity.PushSystemMessage("SocialLoginOK", channel, "true");
            // Facebook always takes socialChannel and is the only channel whose friends are
            // requested; GooglePlus takes it unless Facebook holds it. Example: Facebook connects,
            // then GooglePlus. socialChannel stays Facebook, and the GooglePlus outcome requests
            // no profile. Names outside the three cases change nothing.
            switch (channel) {
                case "Facebook":
                    socialChannel = channel;
                    requestMyProfile(channel);
                    requestFriendProfile(channel);
                    break;
                case "GooglePlus":
                    if (!"Facebook".equals(socialChannel)) {
                        socialChannel = channel;
                        requestMyProfile(channel);
                    }
                    break;

                case "EveryZalvovan":
                    // EveryZalvovan ranks lowest and sets the channel only when neither of the
                    // others is recorded.
                    if (!"Facebook".equals(socialChannel) && !"GooglePlus".equals(socialChannel)) {
                        socialChannel = channel;
                        requestMyProfile(channel);
                    }
                    break;
            }
        }
        else{
            MainActivity.PushSystemMessage("SocialLoginOK", channel, "false");
            switch (channel) {
                case "Facebook":
                    break;
                case "GooglePlus":
                    break;
                case "EveryZalvovan":
                    break;
            }
        }
        // During an automatic login, the first channel outcome ends the process through
        // CheckSocialConnect, which clears bLoginProcess; later outcomes then take the manual
        // branch. While the repair flag is set, the repair disconnect does not end the login. The
        // reconnect's success clears the flag first and ends it here.
        if(bLoginProcess) {
            if(bCompletedAccountMappingJustNow == false)
                CheckSocialConnect(signInResult);
        }else {
            // Manual path: contents are refreshed, then the connect-result UI opens with connect
            // or disconnect and the channel name.
            MainActivity.PushSystemMessage("UpdateContents", "", "");
            if (result) {
                MainActivity.PushSystemMessage("OpenSocialConnectResultUI", "connect", channel);
            }
            else
            {
                MainActivity.PushSystemMessage("OpenSocialConnectResultUI", "disconnect", channel);
            }
        }
    }

    /**
     * Gives the sign-in result to MainActivity and leaves the login process, so later channel
     * outcomes are treated as manual. The result is null when the trigger was a disconnect.
     */
    public void CheckSocialConnect(Result signInResult)
    {
        MainActivity.sMainActivity.LoginProcessEnd(signInResult);
        bLoginProcess = false;
    }

    /**
     * Authenticates with GooglePlus and, on success, connects the session to the GooglePlus
     * channel through connectToChannel. A failure here gets the same code handling as
     * connectToChannel's failure branch.
     */
    public void authenticateGoogle() {
        GooglePlus.authenticate(new GooglePlus.AuthenticateListener() {
            @Override
            public void onAuthenticated(Result result) {

                if (result.isSuccess()) {
                    connectToChannel("GooglePlus");
                } else {
                    // For codes 65539 and 65540, the repair flag chooses the popup:
                    // ShowConnectFailAccountPoup after a repair disconnect, otherwise an emergency
                    // notice showing the code. The flag is cleared here, so
                    // ProcessErrorUIForConnectToChannel below also takes its ordinary branch and
                    // pushes its usual failure message.
                    if (result.getCode() == 65539
                            || result.getCode() == 65540) {
                        if(bCompletedAccountMappingJustNow) {
                            bCompletedAccountMappingJustNow = false;
                            MainActivity.PushSystemMessage("ShowConnectFailAccountPoup", "", "");
                        }
                        else
                            MainActivity.ShowEmergencyNotice(MainActivity.sMainActivity.getString(R.string.embedded_msg_emergency_notice_title),MainActivity.sMainActivity.getString(R.string.embedded_msg_signin_fault)+"\n( code : " + Integer.toString(result.getCode()) + " )","");
                    } else if (result.getCode() == 4) {
                        Log.d(TAG2, "Check This Project's Google Setting.");
                    }

                    ProcessErrorUIForConnectToChannel(result, "GooglePlus");
                }
            }
        });
    }

    /**
     * Connects the session to channelName and splits the result into success, the two
     * connect-option codes and other failures. Both option branches save the returned list into
     * optionArray for later ReceiveAccountNameAndLevel calls. They read the player id at index 1,
     * so they expect at least two options.
     */
    public void connectToChannel(final String channelName) {
        Session.ConnectToChannelListener connectListener = new Session.ConnectToChannelListener() {
            @Override
            public void onConnect(Result result, List<Session.ChannelConnectOption> channelConnectOptionList) {
                Log.d(TAG2, "[ConnectToChannelListener] " + result.toString());
                Log.d(TAG2, "[GoogleLoginTryCount] " + MainActivity.GoolgeLoginTryCount);

                if (result.isSuccess()) {
                    Log.d(TAG2, "=================================================================");
                    Log.d(TAG2, "connectToChannel success");
                    Log.d(TAG2, "[ConnectToChannelListener - Success] Channel -> " + channelName + "Result Code -> " + result.getCode());
                    Log.d(TAG2, "=================================================================");

                    // A finished reconnect ends any repair in progress. Clearing the flag before
                    // OnChannelSignInComplete lets that call end an automatic login.
                    if(bCompletedAccountMappingJustNow)
                        bCompletedAccountMappingJustNow = false;

                    // Both ids are read before OnChannelSignInComplete runs and are pushed with
                    // CheckResetMarathon after it.
                    String androidId = MainActivity.sMainActivity.GetAndroidID();
                    String playerId = session.getPlayerID();
                    OnChannelSignInComplete(true, channelName, result);
                    MainActivity.PushSystemMessage("CheckResetMarathon", androidId, playerId);
                } else {
                    // CONNECT_CHANNEL_OPTION_NEW_CHANNELID
                    if (327683 == result.getCode()) {
                        Log.d(TAG2, "=================================================================");
                        Log.d(TAG2, "[ConnectToChannelListener - CONNECT_CHANNEL_OPTION_NEW_CHANNELID] Channel -> " + channelName + "Result Code -> " + result.getCode());
                        Log.d(TAG2, "=================================================================");

                        if(bCompletedAccountMappingJustNow)
                            bCompletedAccountMappingJustNow = false;

                        // Kept so a later selection through ReceiveAccountNameAndLevel, or
                        // SignIn's Cancel scan, can pick one of these options.
                        optionArray = channelConnectOptionList;

                        MainActivity.PushSystemMessage("CheckResetMarathon", MainActivity.sMainActivity.GetAndroidID(), channelConnectOptionList.get(1).getPlayerID());
                    }
                    // CONNECT_CHANNEL_OPTION_USED_CHANNELID
                    else if(327682 == result.getCode()) {
                        Log.d(TAG2, "======================================================================================");
                        Log.d(TAG2, "[ConnectToChannelListener - CONNECT_CHANNEL_OPTION_USED_CHANNELID] Channel -> " + channelName + "Result Code -> " + result.getCode());
                        Log.d(TAG2, "======================================================================================");

                        if(bCompletedAccountMappingJustNow)
                            bCompletedAccountMappingJustNow = false;

                        optionArray = channelConnectOptionList;

                        String androidId = MainActivity.sMainActivity.GetAndroidID();

                        // loadedPlayerId comes from option index 1, verificationPlayerId from the
                        // current session. Both are passed on to StartGoogleAccountMapping when
                        // remapping runs.
                        String loadedPlayerId = channelConnectOptionList.get(1).getPlayerID();
                        String verificationPlayerId = session.getPlayerID();

                        Log.d(TAG2, "======================================================================================");
                        Log.d(TAG2, "[ConnectToChannelListener - CONNECT_CHANNEL_OPTION_USED_CHANNELID] loadedPlayerId -> " + loadedPlayerId);
                        Log.d(TAG2, "[ConnectToChannelListener - CONNECT_CHANNEL_OPTION_USED_CHANNELID] verificationPlayerId -> " + verificationPlayerId);
                        Log.d(TAG2, "[ConnectToChannelListener - CONNECT_CHANNEL_OPTION_USED_CHANNELID] bEnabledGoogleAccountMapping -> " + bEnabledGoogleAccountMapping);
                        Log.d(TAG2, "======================================================================================");

                        // With mapping disabled, the option's player is loaded at once, as for
                        // channels other than GooglePlus.
                        if(!bEnabledGoogleAccountMapping) {
                            MainActivity.PushSystemMessage("CheckResetMarathon", androidId, loadedPlayerId);
                            return;
                        }

                        // Only GooglePlus runs the mapping check. The Result is copied first
                        // because the profile callback's own parameter is also named result. The
                        // copy keeps the connect code and message for the mapping step and its
                        // later failure UI.
                        if("GooglePlus".equals(channelName)) {
                            final Result old_result = new Result(result.getCode(), result.getMessage());
                            GooglePlus.requestMyProfile(new GooglePlus.RequestMyProfileListener() {
                                @Override
                                public void onReceived(Result result, GooglePlus.GooglePlusProfile profile) {
                                    if (result.isSuccess()) {
                                        Log.i(TAG, "requestGooglePlusProfile success.");
                                        // A failed profile request is only logged; the mapping
                                        // check below runs either way.
                                        GooglePlayGameService.SetProfile(profile);
                                    } else {
                                        Log.i(TAG, "requestGooglePlusProfile fail. " + result);
                                    }

                                    // A completion flag already stored for the game-scope id skips
                                    // remapping. Otherwise StartGoogleAccountMapping decides, and
                                    // it may still finish without contacting the server.
                                    if(GoogleAccountMapper.IsAccountMappingCompleted(GooglePlayGameService.GetPlayerID()))
                                        MainActivity.PushSystemMessage("CheckResetMarathon", androidId, loadedPlayerId);
                                    else
                                    {
                                        StartGoogleAccountMapping(androidId, verificationPlayerId, loadedPlayerId, channelName, old_result);
                                    }

                                }
                            });
                        }
                        else {
                            MainActivity.PushSystemMessage("CheckResetMarathon", androidId, loadedPlayerId);
                        }
                    }
                    else {
                        // Same code handling as in authenticateGoogle, including clearing the
                        // repair flag, followed by the shared UI choice in
                        // ProcessErrorUIForConnectToChannel.
                        if (result.getCode() == 65539
                                || result.getCode() == 65540) {
                            if(bCompletedAccountMappingJustNow) {
                                bCompletedAccountMappingJustNow = false;
                                MainActivity.PushSystemMessage("ShowConnectFailAccountPoup", "", "");
                            }
                            else
                                MainActivity.ShowEmergencyNotice(MainActivity.sMainActivity.getString(R.string.embedded_msg_emergency_notice_title),MainActivity.sMainActivity.getString(R.string.embedded_msg_signin_fault)+"\n( code : " + Integer.toString(result.getCode()) + " )","");
                        } else if (result.getCode() == 4) {
                            Log.d(TAG2, "Check This Project's Google Setting.");
                        }

                        ProcessErrorUIForConnectToChannel(result, channelName);
                    }
                }
            }
        };

        session.connectToChannel(channelName, connectListener);
    }

    /**
     * Chooses the failure UI for a channel connect. During an automatic GooglePlus login it first
     * opens the auto-connect cancel UI. Code 131073 opens the plain login failure UI with no
     * details; other codes pass the channel and code, and GooglePlus gets its own message. In both
     * cases a set repair flag wins: it shows ShowConnectFailAccountPoup and is cleared.
     */
    private void ProcessErrorUIForConnectToChannel(Result result, String channelName)
    {
        if(bLoginProcess && "GooglePlus".equals(channelName))
            MainActivity.PushSystemMessage("OpenAutoConnectCancelUI", "", "");

        if (result.getCode() == 131073) {
            if(bCompletedAccountMappingJustNow){
                bCompletedAccountMappingJustNow = false;
                MainActivity.PushSystemMessage("ShowConnectFailAccountPoup", "", "");
            }
            else {
                MainActivity.PushSystemMessage("OpenLoginFailUI", "", "");
            }
        }
        else {
            if(bCompletedAccountMappingJustNow){
                bCompletedAccountMappingJustNow = false;
                MainActivity.PushSystemMessage("ShowConnectFailAccountPoup", "", "");
            }
            else{
                if("GooglePlus".equals(channelName))
                    MainActivity.PushSystemMessage("OpenGoogleLoginFailUI", channelName, Integer.toString(result.getCode()));
                else
                    MainActivity.PushSystemMessage("OpenLoginFailUI", channelName, Integer.toString(result.getCode()));
            }
        }
    }

    /**
     * Decides whether the GooglePlus account needs remapping, comparing the plus-scope and
     * game-scope keys from GooglePlayGameService. A null or empty plus key, or one equal to the
     * game key, writes the completion flag for the game key and loads playerIdForLoading. An
     * already completed game key loads without writing. Only a differing, unmapped pair asks the
     * server through verifyPlayerIdMapping.
     */
    public void StartGoogleAccountMapping(String androidId, String playerIdForVerification, String playerIdForLoading, String channel, Result result){
        String gameToken = this.session.getGameToken();
        String gameScopeKey = GooglePlayGameService.GetPlayerID();
        String plusScopeKey = GooglePlayGameService.GetPlusID();

        Log.d(TAG2, "=================================================================");
        Log.d(TAG2, "[START RE-MAPPING FOR GOOGLE ACCOUNT]");
        Log.d(TAG2, "androidId : " + androidId);
        Log.d(TAG2, "playerIdForVerification : " + playerIdForVerification);
        Log.d(TAG2, "playerIdForLoading : " + playerIdForLoading);
        // Logs only whether the token is null, never its value.
        Log.d(TAG2, "gameToken : " + (gameToken == null ? "null" : "<hidden>"));
        Log.d(TAG2, "gameScopeKey : " + gameScopeKey);
        Log.d(TAG2, "plusScopeKey : " + plusScopeKey);
        Log.d(TAG2, "result(Code): " + result.getCode());
        Log.d(TAG2, "result(Message): " + result.getMessage());
        Log.d(TAG2, "=================================================================");

        if (plusScopeKey == null){
            Log.d(TAG2, "=================================================================");
            Log.d(TAG2, "[PlusScopeKey is NULL]");
            Log.d(TAG2, "=================================================================");

            GoogleAccountMapper.SetCompletedAccountMapping(gameScopeKey, true);

            MainActivity.PushSystemMessage("CheckResetMarathon", androidId, playerIdForLoading);
            return;
        }
        else if(plusScopeKey.isEmpty()) {
            Log.d(TAG2, "=================================================================");
            Log.d(TAG2, "[PlusScopeKey is EMPTY]");
            Log.d(TAG2, "=================================================================");

            GoogleAccountMapper.SetCompletedAccountMapping(gameScopeKey, true);

            MainActivity.PushSystemMessage("CheckResetMarathon", androidId, playerIdForLoading);
            return;
        }
        else if(plusScopeKey.equals(gameScopeKey)) {
            Log.d(TAG2, "==============================================================================================");
            Log.d(TAG2, "[GameScopeKey == PlusScopeKey, GO TO NORMAL PROCESS AFTER WRITING MAPPING COMPLETION FLAG.]");
            Log.d(TAG2, "==============================================================================================");

            GoogleAccountMapper.SetCompletedAccountMapping(gameScopeKey, true);

            MainActivity.PushSystemMessage("CheckResetMarathon", androidId, playerIdForLoading);
            return;
        }
        else if(GoogleAccountMapper.IsAccountMappingCompleted(gameScopeKey) == true) {
            Log.d(TAG2, "=================================================================================");
            Log.d(TAG2, "[GameScopeKey != PlusScopeKey and MAPPING WAS COMPLETED, GO TO NORMAL PROCESS]");
            Log.d(TAG2, "=================================================================================");

            MainActivity.PushSystemMessage("CheckResetMarathon", androidId, playerIdForLoading);
            return;
        }

        Log.d(TAG2, "==================================================================================================");
        Log.d(TAG2, "[GameScopeKey != PlusScopeKey and MAPPING WAS NOT COMPLETED, REQUEST MAPPING INFO TO AUTH SERVER]");
        Log.d(TAG2, "==================================================================================================");

        // The verification callback loads or caches from the mappingValues it receives back, not
        // from this call's arguments.
        GoogleAccountMapper.VerifyPlayerIdMappingListener verifyPlayerIdMappingListener = new GoogleAccountMapper.VerifyPlayerIdMappingListener() {
            @Override
            public void onVerify(GoogleAccountMapper.MappingVerificationResult mappingVerificationResult, GoogleAccountMapper.MappingValues mappingValues) {
                Log.d(TAG2, "[VerifyPlayerIdMappingListener] Code -> " + mappingVerificationResult.getCode() + " Error -> " + mappingVerificationResult.getError());

                switch (mappingVerificationResult.getCode())
                {
                    // COMPLETE writes the flag for the returned game-scope key, so later connects
                    // skip verification, then loads the returned loading id.
                    case GoogleAccountMapper.MappingVerificationResult.COMPLETE: // 200
                        Log.d(TAG2, "==========================================================================================");
                        Log.d(TAG2, "[MAPPING VERIFICATION RESULT -> COMPLETE(200), returnVal -> " + mappingVerificationResult.getError() + "]");
                        Log.d(TAG2, "[GO TO NORMAL PROCESS.]");
                        Log.d(TAG2, "==========================================================================================");

                        GoogleAccountMapper.SetCompletedAccountMapping(mappingValues.getGameScopeKey(), true);

                        MainActivity.PushSystemMessage("CheckResetMarathon", mappingValues.getAndroidId(), mappingValues.getPlayerIdForLoading());
                        break;

                    // Two ids found: the inputs are cached for SelectAccountNameAndLevel, both ids
                    // are kept, the HTTP error counter is reset, and MainActivity is asked for the
                    // name and level of both players. The chosen index comes back through
                    // MoveGoogleAccountMappingStep or SelectAccountNameAndLevel.
                    case GoogleAccountMapper.MappingVerificationResult.FOUND_TWO_PLAYER_IDS: // 200-3
                        Log.d(TAG2, "==========================================================================================");
                        Log.d(TAG2, "[MAPPING VERIFICATION RESULT -> FOUND_TWO_PLAYER_IDS(200-3), returnVal -> " + mappingVerificationResult.getError() + "]");
                        Log.d(TAG2, "[REQUEST FOUNDED CHARACTER INFORMATION TO GAME SERVER.]");
                        Log.d(TAG2, "==========================================================================================");

                        // The first round copies the values; later rounds overwrite each field of
                        // the same cached object.
                        if(cachedMappingValues == null)
                            cachedMappingValues = mappingValues.Copy();
                        else
                        {
                            cachedMappingValues.setAndroidId(mappingValues.getAndroidId());
                            cachedMappingValues.setPlayerIdForVerification(mappingValues.getPlayerIdForVerification());
                            cachedMappingValues.setPlayerIdForLoading(mappingValues.getPlayerIdForLoading());
                            cachedMappingValues.setGameToken(mappingValues.getGameToken());
                            cachedMappingValues.setGameScopeKey(mappingValues.getGameScopeKey());
                            cachedMappingValues.setPlusScopeKey(mappingValues.getPlusScopeKey());
                            cachedMappingValues.setChannel(mappingValues.getChannel());
                            cachedMappingValues.setResult(mappingValues.getResult(true));
                        }

                        cachedGameScopePlayerId = mappingVerificationResult.getGameScopePlayerId();
                        cachedPlusScopePlayerId = mappingVerificationResult.getPlusScopePlayerId();
                        mappingExcutionHttpErrorOccuredCount = 0;

                        MainActivity.PushSystemMessage("AccountNameAndLevelReqForGoogle", mappingVerificationResult.getGameScopePlayerId(), mappingVerificationResult.getPlusScopePlayerId());
                        break;

                    // Other codes load without writing the flag, so the next GooglePlus connect
                    // runs the verification again.
                    default:
                        Log.d(TAG2, "==========================================================================================");
                        Log.d(TAG2, "[MAPPING VERIFICATION RESULT -> ERROR, returnVal -> " + mappingVerificationResult.getError() + "]");
                        Log.d(TAG2, "[GO TO NORMAL PROCESS *WITHOUT* WRITING MAPPING COMPLETION FALG.]");
                        Log.d(TAG2, "==========================================================================================");

                        MainActivity.PushSystemMessage("CheckResetMarathon", mappingValues.getAndroidId(), mappingValues.getPlayerIdForLoading());
                        break;
                }
            }
        };

        // Cleared before the request, so ids from an earlier round cannot outlive a verification
        // that does not find two players.
        cachedGameScopePlayerId = null;
        cachedPlusScopePlayerId = null;
        GoogleAccountMapper.verifyPlayerIdMapping(androidId, playerIdForVerification, playerIdForLoading, gameToken, gameScopeKey, plusScopeKey, channel, result, verifyPlayerIdMappingListener);
    }

    /**
     * The value is read by connectToChannel's used-channel-id branch on each later connect.
     */
    public void SetEnabledGoogleAccountMapping(boolean enabled){

        Log.d(TAG2, "==========================================================================================");
        Log.d(TAG2, "SetEnabledGoogleAccountMapping -> " + enabled);
        Log.d(TAG2, "==========================================================================================");

        bEnabledGoogleAccountMapping = enabled;
    }

    public boolean IsEnabledGoogleAccountMapping(){
        return bEnabledGoogleAccountMapping;
    }

    /**
     * Runs the mapping execution with cachedMappingValues and a target player id.
     * validAccountCount 0 means no character was offered, so the cached game-scope id becomes the
     * target. Otherwise select 0 picks pid1 and any other value picks pid2.
     * MoveGoogleAccountMappingStep calls it with count 2 and the cached ids.
     */
    public void SelectAccountNameAndLevel(int validAccountCount, int select, String pid1, String pid2){

        Log.d(TAG2, "==========================================================================================");
        Log.d(TAG2, "[CHRARCTER SELECTION INFO] validAccountCount -> " + validAccountCount + ", select -> " + select + ", pid1 -> " + pid1 + ", pid2 -> " + pid2);
        Log.d(TAG2, "[GO TO NORMAL PROCESS *WITHOUT* WRITING MAPPING COMPLETION FALG.]");
        Log.d(TAG2, "==========================================================================================");

        // Without a cached object, an empty MappingValues is created and its fields are sent as
        // they are.
        if(cachedMappingValues == null)
            cachedMappingValues = new GoogleAccountMapper.MappingValues();

        String androidId = cachedMappingValues.getAndroidId();
        String playerIdForVerification = cachedMappingValues.getPlayerIdForVerification();
        String playerIdForLoading = cachedMappingValues.getPlayerIdForLoading();
        String gameToken = cachedMappingValues.getGameToken();
        String gameScopeKey = cachedMappingValues.getGameScopeKey();
        String plusScopeKey = cachedMappingValues.getPlusScopeKey();
        String channel = cachedMappingValues.getChannel();
        Result result = cachedMappingValues.getResult(false);

        Log.d(TAG2, "==========================================================================================");
        Log.d(TAG2, "[CACHED MAPPING VALUES]");
        Log.d(TAG2, "androidId : " + androidId);
        Log.d(TAG2, "playerIdForVerification : " + playerIdForVerification);
        Log.d(TAG2, "playerIdForLoading : " + playerIdForLoading);
        Log.d(TAG2, "gameToken : " + (gameToken == null ? "null" : "<hidden>"));
        Log.d(TAG2, "gameScopeKey : " + gameScopeKey);
        Log.d(TAG2, "plusScopeKey : " + plusScopeKey);
        Log.d(TAG2, "result(Code): " + result.getCode());
        Log.d(TAG2, "result(Message): " + result.getMessage());
        Log.d(TAG2, "==========================================================================================");

        // The listener uses validAccountCount, androidId, playerIdForLoading and gameScopeKey as
        // captured from this call, not the mappingValues it receives.
        GoogleAccountMapper.ExcutePlayerIdMappingListener excutePlayerIdMappingListener = new GoogleAccountMapper.ExcutePlayerIdMappingListener() {
            @Override
            public void onExcute(GoogleAccountMapper.MappingExcutionResult mappingExcutionResult, GoogleAccountMapper.MappingValues mappingValues) {
                Log.d(TAG2, "[ExcutePlayerIdMappingListener] Code -> " + mappingExcutionResult.getCode() + " Error -> " + mappingExcutionResult.getError());

                switch (mappingExcutionResult.getCode())
                {
                    case GoogleAccountMapper.MappingExcutionResult.COMPLETE: // 200
                        Log.d(TAG2, "==========================================================================================");
                        Log.d(TAG2, "[MAPPING EXCUTION RESULT -> COMPLETE(200), returnVal -> " + mappingExcutionResult.getError() + "]");
                        Log.d(TAG2, "[WRITE MAPPING COMPLETION FLAG, SHOW API SUCCESS UI FOR MAPPING EXCUTION.]");
                        Log.d(TAG2, "==========================================================================================");

                        // Success writes the flag for the cached game-scope key. The next move
                        // waits for the success popup to close, step 2 of
                        // MoveGoogleAccountMappingStep.
                        GoogleAccountMapper.SetCompletedAccountMapping(gameScopeKey, true);

                        MainActivity.PushSystemMessage("ShowSuccessAccountPopup", "", "");
                        break;

                    case GoogleAccountMapper.MappingExcutionResult.HTTP_ERROR:
                        // The counter survives retries and is reset only by a new two-id
                        // verification. Example: the first HTTP error makes the count 1 and shows
                        // the first failure popup. Closing it (step 5) asks for selection again. A
                        // second error makes the count 2, which loads directly if no character UI
                        // was shown, or shows the final failure popup.
                        mappingExcutionHttpErrorOccuredCount++;

                        if(mappingExcutionHttpErrorOccuredCount == 1) {
                            Log.d(TAG2, "==========================================================================================");
                            Log.d(TAG2, "[MAPPING EXCUTION RESULT -> HTTP ERROR, returnVal -> " + mappingExcutionResult.getError() + "]");
                            Log.d(TAG2, "[HTTP ERROR WAS OCCURED ONCE, SHOW *FIRST* API FAILURE UI FOR MAPPING EXCUTION.]");
                            Log.d(TAG2, "==========================================================================================");

                            MainActivity.PushSystemMessage("ShowFirstAPIFailurePopup", "", "");
                        }
                        else if(mappingExcutionHttpErrorOccuredCount >= 2) {
                            if(validAccountCount == 0) {
                                Log.d(TAG2, "=======================================================================================================");
                                Log.d(TAG2, "[MAPPING EXCUTION RESULT -> HTTP ERROR, returnVal -> " + mappingExcutionResult.getError() + "]");
                                Log.d(TAG2, "[HTTP ERROR WAS OCCURED *AGAIN*]");
                                Log.d(TAG2, "[CHARACTER SELECTION UI WAS *NOT* EXPOSED, GO TO NORMAL PROCESS *WITHOUT* WRITING MAPPING COMPLETION FLAG.]");
                                Log.d(TAG2, "=======================================================================================================");

                                MainActivity.PushSystemMessage("CheckResetMarathon", androidId, playerIdForLoading);
                            }
                            else {
                                Log.d(TAG2, "=======================================================================================================");
                                Log.d(TAG2, "[MAPPING EXCUTION RESULT -> HTTP ERROR, returnVal -> " + mappingExcutionResult.getError() + "]");
                                Log.d(TAG2, "[HTTP ERROR WAS OCCURED *AGAIN*]");
                                Log.d(TAG2, "[CHARACTER SELECTION UI WAS EXPOSED, SHOW *FINAL* API FAILURE UI FOR MAPPING EXCUTION.]");
                                Log.d(TAG2, "=======================================================================================================");

                                MainActivity.PushSystemMessage("ShowFinalAPIFailurePopup", "", "");
                            }
                        }
                        break;

                    // Non-HTTP errors skip the retry popup. With no character UI shown, the player
                    // loads directly; otherwise the final failure popup opens.
                    default:
                        if(validAccountCount == 0) {
                            Log.d(TAG2, "=======================================================================================================");
                            Log.d(TAG2, "[MAPPING EXCUTION RESULT -> ERROR, returnVal -> " + mappingExcutionResult.getError() + "]");
                            Log.d(TAG2, "[HTTP ERROR WAS OCCURED.]");
                            Log.d(TAG2, "[CHARACTER SELECTION UI WAS *NOT* EXPOSED, GO TO NORMAL PROCESS *WITHOUT* WRITING MAPPING COMPLETION FLAG.]");
                            Log.d(TAG2, "=======================================================================================================");

                            MainActivity.PushSystemMessage("CheckResetMarathon", androidId, playerIdForLoading);
                        }
                        else {
                            Log.d(TAG2, "=======================================================================================================");
                            Log.d(TAG2, "[MAPPING EXCUTION RESULT -> ERROR, returnVal -> " + mappingExcutionResult.getError() + "]");
                            Log.d(TAG2, "[HTTP ERROR WAS OCCURED.]");
                            Log.d(TAG2, "[CHARACTER SELECTION UI WAS EXPOSED, SHOW *FINAL* API FAILURE UI FOR MAPPING EXCUTION.]");
                            Log.d(TAG2, "=======================================================================================================");

                            MainActivity.PushSystemMessage("ShowFinalAPIFailurePopup", "", "");
                        }
                        break;
                }
            }
        };

        // Example: count 0 with cachedGameScopePlayerId "a" targets "a"; count 2 with select 1,
        // pid1 "a" and pid2 "b" targets "b".
        if(validAccountCount == 0) {
            cachedTargetPlayerId = cachedGameScopePlayerId;

            Log.d(TAG2, "==================================================================================================");
            Log.d(TAG2, "[VALID CHARACTER IS NOTHING, REQUEST MAPPING EXCUTION TO AUTH SERVER]");
            Log.d(TAG2, "[ALTERNATIVELY, WE USE GAMESCOPE PLAYERID( " + cachedTargetPlayerId + ") AS TARGET PLAYERID]");
            Log.d(TAG2, "==================================================================================================");
        } else {
            if (select == 0)
                cachedTargetPlayerId = pid1;
            else
                cachedTargetPlayerId = pid2;

            Log.d(TAG2, "==================================================================================================");
            Log.d(TAG2, "[INDEX OF SELECTED CHARACTER IS " + select + ", REQUEST MAPPING EXCUTION TO AUTH SERVER]");
            Log.d(TAG2, "[WE WILL USE SELECTED PLAYERID( " + cachedTargetPlayerId + ") AS TARGET PLAYERID]");
            Log.d(TAG2, "==================================================================================================");
        }

        // Every execution resends the cached verification inputs plus the chosen target.
        GoogleAccountMapper.excutePlayerIdMapping(androidId, playerIdForVerification, playerIdForLoading, gameToken, gameScopeKey, plusScopeKey, cachedTargetPlayerId, channel, result, excutePlayerIdMappingListener);
    }

    /**
     * Moves the mapping flow forward after a UI event coded by the STEP_ constants. Steps 0 and 1
     * reuse the cached ids as pid1 and pid2 with count 2, so the step value itself serves as
     * select. Values outside the listed steps do nothing. The other steps read cachedMappingValues
     * or cachedTargetPlayerId, so a verification and selection must have run first.
     */
    public void MoveGoogleAccountMappingStep(int step){

        switch (step)
        {
            case STEP_RE_MAPPED_WITH_SELECTED_PID_0:
            case STEP_RE_MAPPED_WITH_SELECTED_PID_1:
                SelectAccountNameAndLevel(2, step, cachedGameScopePlayerId, cachedPlusScopePlayerId);
                break;

            case STEP_API_SUCCESS_POPUP_CLOSED:
                // If the game-scope player became the target, loading goes on with the cached ids.
                // Otherwise the channel is disconnected for repair, which then reruns
                // authenticateGoogle.
                if(cachedTargetPlayerId.equals(cachedGameScopePlayerId)) {
                    Log.d(TAG2, "=======================================================================================================");
                    Log.d(TAG2, "[AFTER CLOSING *SUCCESS UI* FOR MAPPING EXCUTION, DETECTED MAPPED TARGET PLAYERID == GAMESCOPE PLAYERID.]");
                    Log.d(TAG2, "[GO TO NORMAL PROCESS.]");
                    Log.d(TAG2, "=======================================================================================================");

                    MainActivity.PushSystemMessage("CheckResetMarathon", cachedMappingValues.getAndroidId(), cachedMappingValues.getPlayerIdForLoading());
                }
                else {
                    Log.d(TAG2, "=======================================================================================================");
                    Log.d(TAG2, "[AFTER CLOSING *SUCCESS UI* FOR MAPPING EXCUTION, DETECTED MAPPED TARGET PLAYERID != GAMESCOPE PLAYERID.]");
                    Log.d(TAG2, "[DISCONNECTING CHANNEL.]");
                    Log.d(TAG2, "=======================================================================================================");

                    // Cleared here; DisconnectFromChannelForGoogleRepair sets it to true only once
                    // the disconnect succeeds.
                    bCompletedAccountMappingJustNow = false;

                    DisconnectFromChannelForGoogleRepair(cachedMappingValues.getChannel());
                }
                break;

            case STEP_CHANNEL_CONNECTION_FAILURE_POPUP_CLOSED:
                Log.d(TAG2, "=======================================================================================================");
                Log.d(TAG2, "[AFTER CLOSING CAHNNEL CONNECTION FAILURE UI, SHOW NORMAL CHANNEL SELECTION UI (GUEST, EMA, FACEBOOK");
                Log.d(TAG2, "=======================================================================================================");

                // Reuses the connect Result cached at verification time to show the usual channel
                // failure UI.
                ProcessErrorUIForConnectToChannel(cachedMappingValues.getResult(false), cachedMappingValues.getChannel());
                break;

            case STEP_FINAL_API_FAILURE_POPUP_CLOSED:
                Log.d(TAG2, "=======================================================================================================");
                Log.d(TAG2, "[AFTER CLOSING *FIANL* FAILURE UI FOR MAPPING EXCUTION,]");
                Log.d(TAG2, "[GO TO NORMAL PROCESS *WITHOUT* WRITING MAPPING COMPLETION FLAG.]");
                Log.d(TAG2, "=======================================================================================================");

                MainActivity.PushSystemMessage("CheckResetMarathon", cachedMappingValues.getAndroidId(), cachedMappingValues.getPlayerIdForLoading());
                break;

            case STEP_FIRST_API_FAILURE_POPUP_CLOSED:
                Log.d(TAG2, "=======================================================================================================");
                Log.d(TAG2, "[AFTER CLOSING *FIRST* FAILURE UI FOR MAPPING EXCUTION,]");
                Log.d(TAG2, "[SHOW CHRACTER SELECTION UI AGAIN.]");
                Log.d(TAG2, "=======================================================================================================");

                // The error counter is kept, so an error on this retry counts as the second.
                MainActivity.PushSystemMessage("RetrySelectAccountPopup", "", "");
                break;
        }
    }

    /**
     * Holds a player's level, name, option location and player id. The constructor sets only
     * location and playerID, and location is package-private.
     */
    public class AccountCheckProfile {
        public int level;
        public String userName;
        int location;
        public String playerID;

        AccountCheckProfile(int location, String pID){
            this.location = location;
            this.playerID= pID;
        }
    }

    /**
     * Step codes for MoveGoogleAccountMappingStep; 0 and 1 also serve as the select index passed
     * to SelectAccountNameAndLevel.
     */
    private final int STEP_RE_MAPPED_WITH_SELECTED_PID_0 = 0;
    private final int STEP_RE_MAPPED_WITH_SELECTED_PID_1 = 1;
    private final int STEP_API_SUCCESS_POPUP_CLOSED = 2;
    private final int STEP_CHANNEL_CONNECTION_FAILURE_POPUP_CLOSED = 3;
    private final int STEP_FINAL_API_FAILURE_POPUP_CLOSED = 4;
    private final int STEP_FIRST_API_FAILURE_POPUP_CLOSED = 5;

    /**
     * Selects one saved channel connect option on the session. It returns when optionArray is null
     * or has fewer entries than location. Location 2 is folded onto index 1, so both 1 and 2 mean
     * the second option.
     */
    public void ReceiveAccountNameAndLevel(int location)
    {
        if(null == optionArray)
            return;

        if(optionArray.size() < location)
            return;
        if(location == 2)
            location = 1;

         Session.ChannelConnectOption tmpOption = optionArray.get(location);

        // init copies location into selectChannel because location is reassigned above and cannot
        // be captured directly. tmpOption is captured through the option field instead.
        Session.SelectChannelConnectOptionListener connectOptionListener = new Session.SelectChannelConnectOptionListener() {
            int selectChannel;
            Session.ChannelConnectOption option = tmpOption;
                @Override
                public void onSelect(Result result) {
                    Log.d(TAG2, "[SelectChannelConnectOptionListener] " + result.toString());
                    if(result.isSuccess())
                    {
                        Log.d(TAG2, "======================================================================================");
                        Log.d(TAG2, "[SelectChannelConnectOption selected option index -> " + selectChannel + "]");
                        Log.d(TAG2, "======================================================================================");

                        // Choosing index 1 switches to that option's player: SocialLoginChangeEnd
                        // is pushed. During a manual login the game server is also disconnected,
                        // the login-screen message is pushed and all four social flags are set
                        // false. The channel is then reported as connected.
                        if(selectChannel == 1)  {
                            MainActivity.PushSystemMessage("SocialLoginChangeEnd", option.getChannelName(), option.getPlayerID());

                            // 수동 로그인이다.
                            if(!bLoginProcess){
                                MainActivity.PushSystemMessage("DisconnectGameServer", "", "");
                                MainActivity.PushSystemMessage("GoBackToKakaoLogin","","");

                                MainActivity.PushSystemMessage("SocialLoginOK", "Facebook", "false");
                                MainActivity.PushSystemMessage("SocialLoginOK", "AppleGameCenter", "false");
                                MainActivity.PushSystemMessage("SocialLoginOK", "GooglePlus", "false");
                                MainActivity.PushSystemMessage("SocialLoginOK", "EveryZalvovan",  "false");
                            }

                            OnChannelSignInComplete(true, option.getChannelName(), result);
                        } else {
                            if(bLoginProcess)
                                MainActivity.PushSystemMessage("OpenAutoConnectCancelUI", "", "");
                        }
                    }
                    else
                    {
                        MainActivity.ShowEmergencyNotice(MainActivity.sMainActivity.getString(R.string.embedded_msg_emergency_notice_title),MainActivity.sMainActivity.getString(R.string.embedded_msg_signin_fault)+"\n( code : " + Integer.toString(result.getCode()) + " )","");
                        Log.i(TAG, "selectChannelConnectOption fail");
                    }
                }

                public Session.SelectChannelConnectOptionListener init(int location){
                    this.selectChannel = location;
                    return this;
                }
            }.init(location);


        // SocialLoginChangeStart is pushed only for index 1, pairing with SocialLoginChangeEnd in
        // the callback.
        if(location == 1) {
            MainActivity.PushSystemMessage("SocialLoginChangeStart", tmpOption.getChannelName(), tmpOption.getPlayerID());
        }

        session.selectChannelConnectOption(tmpOption, connectOptionListener);

    }

    /**
     * Channel connect options saved by connectToChannel for its two option codes, then read by
     * SignIn and ReceiveAccountNameAndLevel. It stays null until one of those codes arrives.
     */
    public List<Session.ChannelConnectOption> optionArray;

    /**
     * Disconnects the channel as part of the Google repair, then reports the disconnect and reruns
     * authenticateGoogle. The flag is set before OnChannelSignInComplete, so an automatic login is
     * not ended by the disconnect, and it stays set for the reconnect's failure handling. A failed
     * disconnect only closes the waiting popup.
     */
    public void DisconnectFromChannelForGoogleRepair(final String channelName){
        Session.DisconnectFromChannelListener disconnectChannelListener = new Session.DisconnectFromChannelListener() {
            @Override
            public void onDisconnect(Result result) {
                if(result.isSuccess()) {
                    Log.d(TAG2, "======================================================================================");
                    Log.d(TAG2, "[DisconnectFromChannelListener (RE-MAPPING ACCOUNT) SUCCESS]");
                    Log.d(TAG2, "======================================================================================");

                    bCompletedAccountMappingJustNow = true;
                    OnChannelSignInComplete(false,  channelName, null);

                    authenticateGoogle();
                } else {
                    Log.i(TAG, "Disconnect From channel fail. result : " + result);
                    MainActivity.PushSystemMessage("CloseWaitingNativePopup", "", "");
                }
            }
        };
        session.disconnectFromChannel(channelName, disconnectChannelListener);
    }

    /**
     * A successful disconnect is reported as a channel failure with a null Result; a failed one
     * only closes the waiting popup.
     */
    public void DisconnectFromChannel(final String channelName){
        Session.DisconnectFromChannelListener disconnectChannelListener = new Session.DisconnectFromChannelListener() {
            @Override
            public void onDisconnect(Result result) {
                if(result.isSuccess()) {
                    Log.d(TAG2, "======================================================================================");
                    Log.i(TAG2, "[DisconnectFromChannelListener SUCCESS]");
                    Log.d(TAG2, "======================================================================================");

                    OnChannelSignInComplete(false,  channelName, null);

                } else {
                    Log.i(TAG2, "Disconnect From channel fail. result : " + result);
                    MainActivity.PushSystemMessage("CloseWaitingNativePopup", "", "");
                }
            }
        };
        session.disconnectFromChannel(channelName, disconnectChannelListener);
    }

    /**
     * Only onRequestMyProfileNoResult pushes data, and only the Facebook path calls it. GooglePlus
     * and EveryZalvovan profiles therefore reach the empty callback and are not pushed. Only
     * exceptions thrown during this call are caught.
     */
    public void requestMyProfile(String channel) {
        try {
            requestMyProfile(channel, new RequestMyProfileListener() {
                @Override
                public void onRequestMyProfile(Result result, Profile profile) {
                }

                @Override
                public void onRequestMyProfileNoResult(Profile profile) {
                    MainActivity.PushSystemMessage("KakaoUserDataOK", "", "");
                    MainActivity.PushSystemMessageUserData(profile);
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
            CrashReporter.logHandledException(e);
        }
    }

    /**
     * Only the Facebook path calls onRequestfriendsProfileNoResult. The GooglePlus and
     * EveryZalvovan paths call the empty onRequestfriendsProfile, so their friends are not pushed.
     */
    public void requestFriendProfile(String channel) {
        requestFriendsProfile(channel, new RequestFriendsProfileListener() {

            @Override
            public void onRequestfriendsProfileNoResult(Profile[] profiles) {
                MainActivity.PushSystemMessage("KakaoFriendsDataOK", "", "");
                MainActivity.PushSystemMessageFriendsData(profiles);
            }

            @Override
            public void onRequestfriendsProfile(Result result, Profile[] toFriendsProfile, Profile[] totoFriendsProfile) {

            }
        });
    }

    /**
     * One callback takes a single merged array (Facebook); the other takes the result and two
     * lists (GooglePlus, EveryZalvovan).
     */
    interface RequestFriendsProfileListener {
        void onRequestfriendsProfile(Result result, Profile[] toFriendsProfile, Profile[] totoFriendsProfile);

        void onRequestfriendsProfileNoResult(Profile[] profiles);
    }

    interface RequestMyProfileListener {

        void onRequestMyProfile(Result result, Profile profile);

        void onRequestMyProfileNoResult( Profile profile);

    }

    /**
     * Names other than the three channels do nothing, and the listener is not called.
     */
    public void requestMyProfile(String channel, RequestMyProfileListener listener) {
        if ("Facebook".equals(channel)) {
            requestFacebookProfile(listener);
        }else
        if ("GooglePlus".equals(channel)) {
            requestGooglePlusProfile(listener);
        } else
        if ("EveryZalvovan".equals(channel)) {
            requestEveryZalvovanProfile(listener);
        }
    }

    /**
     * Same dispatch as requestMyProfile; unknown channel names leave the listener uncalled.
     */
    public void requestFriendsProfile(String channel, RequestFriendsProfileListener listener) {
        if ("Facebook".equals(channel)) {
            requestFacebookFriends(listener);
        }else
        if ("GooglePlus".equals(channel)) {
            requestGooglePlusFriends(listener);
        }else
        if ("EveryZalvovan".equals(channel)) {
            requestEveryZalvovanFriends(listener);
        }
    }

    /**
     * Only Facebook has an invite path; other channels are ignored.
     */
    public void requestInviteFriends(String channel, String message, String url) {
        if ("Facebook".equals(channel)) {
            inviteFriends(message, url);
        }
    }

    /**
     * Refilled by each friends batch and read back by position in that batch's callback.
     */
    List<String>                    channelIDList       = new ArrayList<String>();
    /**
     * Holds the current user's single Facebook id for the player-id lookup.
     */
    List<String>                    channelMyIDList     = new ArrayList<String>();
    /**
     * Batch window for the friends load: Start and End bound the current batch, RealEnd equals
     * FacebookobjectsLenght (the friend count), and LoadCount is the batch size.
     */
    int FacebookobjectsLenght   = 0;
    int FacebookListStart       = 0;
    int FacebookListEnd         = 0;
    int FacebookListRealEnd     = 0;
    int FacebookListLoadCount   = 50;

    /**
     * Per-friend JSON and built profiles, indexed by friend position; FBappFriends goes to the
     * listener whole once every batch is done.
     */
    JSONObject[]                    FBjsonObject        = null;
    Profile[]           FBappFriends        = null;

    /**
     * One-element arrays for the current user's JSON and built profile.
     */
    JSONObject[]                    MyFBjsonObject        = null;
    Profile[]           MyFBappFriends        = null;

    /**
     * Requests the current user from the Graph API, then maps the Facebook id to a player id. The
     * listener runs only when the returned map contains that id; a null user object or an unmapped
     * id ends with no callback.
     */
    private void requestFacebookProfile(final RequestMyProfileListener listener) {
        // 사용자 정보를 요청.
        GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                if(jsonObject == null)
                    return;

                MyFBappFriends = new Profile[1];
                MyFBjsonObject = new JSONObject[1];
                MyFBjsonObject[0] = jsonObject;
                channelMyIDList.clear();
                channelMyIDList.add(jsonObject.optString("id"));

                Facebook.requestProfiles(channelMyIDList, new Facebook.RequestProfilesListener() {
                    @Override
                    public void onReceived(Result result, Map<String, String> idMap) {
                        if (idMap.containsKey(channelMyIDList.get(0))) {
                            String PlayerID = idMap.get(channelMyIDList.get(0));
                            MyFBappFriends[0] = new Profile(MyFBjsonObject[0], PlayerID);

                            listener.onRequestMyProfileNoResult(MyFBappFriends[0]);
                        }
                    }
                });
            }
        }).executeAsync();
    }

    /**
     * Fetches up to 1000 friends in one Graph request, sizes the arrays to the friend count and
     * starts the batched player-id lookup. A response error, missing data or an empty list pushes
     * the friend-list End message without calling the listener.
     */
    private void requestFacebookFriends(final RequestFriendsProfileListener listener) {
        Bundle params = new Bundle();
        params.putString("limit", "1000");

        // 친구 정보를 요청.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends", params, HttpMethod.GET,
                new GraphRequest.Callback() {

                    @Override
                    public void onCompleted(GraphResponse response) {

                        JSONObject object = response.getJSONObject();

                        if (response.getError() != null) {
                            MainActivity.PushSystemMessage("KakaoAppFriendList", "End", "");
                            return;
                        }

                        JSONArray jFriends = null;
                        try {
                            if(object != null) {
                                // A parse failure is only printed; jFriends stays null and the
                                // empty-list branch below handles it.
                                String userObject = object.getString("data");

                                jFriends = new JSONArray(userObject);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if(jFriends != null && jFriends.length() > 0) {
                            // Example: 120 friends give arrays of 120, RealEnd 120 and Start 0;
                            // the batches then cover 0 to 50, 50 to 100 and 100 to 120.
                            FacebookListRealEnd = FacebookobjectsLenght = jFriends.length();
                            FacebookListStart = 0;
                            FBappFriends = new Profile[FacebookobjectsLenght];
                            FBjsonObject = new JSONObject[FacebookobjectsLenght];

                            LoadChannelIDList(jFriends, listener);
                        }
                        else {
                            MainActivity.PushSystemMessage("KakaoAppFriendList", "End", "");
                        }
                    }
                }
        ).executeAsync();
    }

    /**
     * Each batch clears channelIDList and refills it with the ids in [FacebookListStart,
     * FacebookListEnd). The next batch starts from this batch's callback. A friend without a
     * player id leaves a null entry in FBappFriends. A failed batch pushes End and stops the chain
     * without calling the listener.
     */
    private void LoadChannelIDList(final JSONArray jFriends, final RequestFriendsProfileListener listener) {
        channelIDList.clear();

        // Example: Start 100 with LoadCount 50 gives End 150, clipped to RealEnd 120, so this
        // batch covers friends 100 to 119.
        FacebookListEnd = FacebookListStart + FacebookListLoadCount;
        if(FacebookListEnd > FacebookListRealEnd)
            FacebookListEnd = FacebookListRealEnd;

        for (int i = FacebookListStart; i < FacebookListEnd; ++i) {
            FBjsonObject[i] = jFriends.optJSONObject(i);
            // Position i - Start in the list lines each id up with FBjsonObject[Start + i] in the
            // callback.
            channelIDList.add(i - FacebookListStart, FBjsonObject[i].optString("id"));
        }

        Facebook.requestProfiles(channelIDList, new Facebook.RequestProfilesListener() {
            @Override
            public void onReceived(Result result, Map<String, String> idMap) {

                if (!result.isSuccess()) {
                    MainActivity.PushSystemMessage("KakaoAppFriendList", "End", "");
                    return;
                }

                for (int i = 0; i < channelIDList.size(); i++) {
                    if (channelIDList.get(i) == null || channelIDList.get(i).isEmpty())
                        continue;

                    if (idMap.containsKey(channelIDList.get(i))) {
                        // playerID is the instance field, overwritten on each match.
                        playerID = idMap.get(channelIDList.get(i));
                        // Writes happen only when the index lies inside both arrays.
                        if((FacebookListStart + i) < FBappFriends.length && (FacebookListStart + i) < FBjsonObject.length)
                            FBappFriends[FacebookListStart + i] = new Profile(FBjsonObject[FacebookListStart + i], playerID);
                    }
                }

                // Moving Start to End before recursing advances the window; the listener runs
                // once, after the last batch.
                FacebookListStart = FacebookListEnd;
                if(FacebookListStart < FacebookListRealEnd) {
                    LoadChannelIDList(jFriends, listener);
                }
                else{
                    listener.onRequestfriendsProfileNoResult(FBappFriends);
                    MainActivity.PushSystemMessage("KakaoAppFriendList", "End", "");
                }
            }
        });

    }

    /**
     * Shows the app invite dialog only when the SDK reports it can be shown; otherwise nothing
     * happens.
     */
    private void inviteFriends(String message, String url) {
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder().setApplinkUrl("https://fb.me/APP_LINK_ID").setPreviewImageUrl("http://images.example/event/img/gallery_img1.jpg").build();
            AppInviteDialog.show(MainActivity.sMainActivity, content);
        }

    }

    /**
     * The listener runs on failure too, with a null Profile. Success also stores the raw profile
     * in GooglePlayGameService.
     */
    private void requestGooglePlusProfile(final RequestMyProfileListener listener) {
        GooglePlus.requestMyProfile(new GooglePlus.RequestMyProfileListener() {
            @Override
            public void onReceived(Result result, GooglePlus.GooglePlusProfile profile) {
                Profile profile_temp = null;
                if (result.isSuccess()) {
                    Log.i(TAG, "requestGooglePlusProfile success.");
                    profile_temp = new Profile(profile);
                    GooglePlayGameService.SetProfile(profile);
                } else {
                    Log.i(TAG, "requestGooglePlusProfile fail. " + result);
                }
                listener.onRequestMyProfile(result, profile_temp);
            }
        });
    }

    /**
     * Converts both friend lists, in order, into arrays of the same size. On failure both arrays
     * stay null and the listener still receives the result.
     */
    private void requestGooglePlusFriends(final RequestFriendsProfileListener listener) {
        GooglePlus.requestFriends(new GooglePlus.RequestFriendsListener() {
            @Override
            public void onReceived(Result result, List<GooglePlus.GooglePlusProfile> toFriendsList, List<GooglePlus.GooglePlusProfile> totoFriendsList) {
                Profile[] toFriendsProfile = null;
                Profile[] totoFriendsProfile = null;
                if (result.isSuccess()) {
                    Log.i(TAG, "requestGooglePlusFriends success.");
                    int index = 0;
                    toFriendsProfile = new Profile[toFriendsList.size()];
                    for (GooglePlus.GooglePlusProfile profile : toFriendsList) {
                        toFriendsProfile[index++] = new Profile(profile);
                    }

                    index = 0;
                    totoFriendsProfile = new Profile[totoFriendsList.size()];
                    for (GooglePlus.GooglePlusProfile profile : totoFriendsList) {
                        totoFriendsProfile[index++] = new Profile(profile);
                    }
                } else {
                    Log.i(TAG, "requestGooglePlusFriends fail. " + result);
                }
                listener.onRequestfriendsProfile(result, toFriendsProfile, totoFriendsProfile);
            }
        });
    }

    /**
     * The listener runs on failure too, with a null Profile; unlike GooglePlus, nothing else is
     * stored.
     */
    private void requestEveryZalvovanProfile(final RequestMyProfileListener listener) {
        EveryZalvovan.requestMyProfile(new EveryZalvovan.RequestMyProfileListener() {
            @Override
            public void onReceived(Result result, EveryZalvovan.EveryZalvovanProfile profile) {
                Profile every_zalvovan_profile = null;
                if (result.isSuccess()) {
                    Log.i(TAG, "requestEveryZalvovanProfile success.");
                    every_zalvovan_profile = new Profile(profile);
                } else {
                    Log.i(TAG, "requestEveryZalvovanProfile fail. " + result);
                }

                listener.onRequestMyProfile(result, every_zalvovan_profile);
            }
        });
    }

    /**
     * Same conversion as the GooglePlus friends path; on failure both arrays stay null and the
     * listener still runs.
     */
    private void requestEveryZalvovanFriends(final RequestFriendsProfileListener listener) {
        EveryZalvovan.requestFriends(new EveryZalvovan.RequestFriendsListener() {
            @Override
            public void onReceived(Result result, List<EveryZalvovan.EveryZalvovanProfile> toFriendsList, List<EveryZalvovan.EveryZalvovanProfile> totoFriendsList) {
                Profile[] toFriendsProfile = null;
                Profile[] totoFriendsProfile = null;

                if (result.isSuccess()) {
                    Log.i(TAG, "requestEveryZalvovanFriends success.");
                    int index = 0;
                    toFriendsProfile = new Profile[toFriendsList.size()];
                    for (EveryZalvovan.EveryZalvovanProfile profile : toFriendsList) {
                        toFriendsProfile[index++] = new Profile(profile);
                    }

                    index = 0;
                    totoFriendsProfile = new Profile[totoFriendsList.size()];
                    for (EveryZalvovan.EveryZalvovanProfile profile : totoFriendsList) {
                        totoFriendsProfile[index++] = new Profile(profile);
                    }
                } else {
                    Log.i(TAG, "requestEveryZalvovanFriends fail. " + result);
                }

                listener.onRequestfriendsProfile(result, toFriendsProfile, totoFriendsProfile);
            }
        });
    }

    public Session getSession() {
        return session;
    }

    /**
     * Written by the Facebook batch callback for each matched friend.
     */
    String playerID;
    /**
     * Returns an empty string, not null, before a session exists.
     */
    public String getPlayerID(){
        if(session != null)
            return session.getPlayerID();
        return "";
    }

    /**
     * An inner class, so an instance needs an enclosing ZalvovanAuth. Each setter resets every
     * field first, so no field from another channel survives.
     */
    public class Profile {                                                         // 유저 프로파일
        public String playerID;             // 플레이어ID
        public String userID;               // 채널 유저 ID
        public String userName;             // 닉네임
        public String profileImageURL;      // 프로파일 이미지
        public String profileThumbnailImageURL;      // 프로파일 썸네일 이미지
        public String channelName;
        public JSONObject facebookProfile;  // 페이스북
        public GooglePlus.GooglePlusProfile googlePlusProfile;
        public EveryZalvovan.EveryZalvovanProfile everyZalvovanProfile;

        /**
         * Each constructor delegates to its matching setter, so the argument type fixes
         * channelName.
         */
        public Profile(JSONObject jSon, String pID) {
            setFacebookProfile(jSon, pID);
        }

        public Profile(GooglePlus.GooglePlusProfile googlePlus) {
            setGooglePlusProfile(googlePlus);
        }

        public Profile(EveryZalvovan.EveryZalvovanProfile everyZalvovan) {
            setEveryZalvovanProfile(everyZalvovan);
        }

        // 프로파일 초기화 함수
        private void resetProfile() {
            playerID = userID = userName = profileImageURL = channelName = profileThumbnailImageURL = null;
            facebookProfile = null;
            googlePlusProfile = null;
            everyZalvovanProfile = null;
        }

        // 페이스북 프로파일 설정 함수
        public void setFacebookProfile(JSONObject profile, String pID) {
            resetProfile();
            playerID = pID;
            // optString gives an empty string for a missing id or name, so userID and userName are
            // not null here.
            userID = profile.optString("id");
            userName = profile.optString("name");
            // Picture URLs are built from the Facebook id, with a large size for the full image
            // and a small size for the thumbnail.
            profileImageURL = String.format("https://graph.facebook.com/%s/picture?type=%s", userID, "large");
            profileThumbnailImageURL = String.format("https://graph.facebook.com/%s/picture?type=%s", userID, "small");
            facebookProfile = profile;
            channelName = "Facebook";
        }

        // 구글플러스 프로파일 설정 함수
        public void setGooglePlusProfile(GooglePlus.GooglePlusProfile profile) {
            resetProfile();
            playerID = profile.getPlayerID();
            userID = profile.getGooglePlusID();
            userName = profile.getNickname();
            profileImageURL = profile.getProfileImageURL();
            // GooglePlus supplies one image URL, used for both the full and thumbnail fields.
            profileThumbnailImageURL = profile.getProfileImageURL();
            googlePlusProfile = profile;
            channelName = "GooglePlus";
        }

        // 에브리넷마블 프로파일 설정 함수
        public void setEveryZalvovanProfile(EveryZalvovan.EveryZalvovanProfile profile) {
            resetProfile();
            playerID = profile.getPlayerID();
            userID = profile.getEveryZalvovanID();
            userName = profile.getNickname();
            profileImageURL = profile.getProfileImageURL();
            profileThumbnailImageURL = profile.getProfileThumbnailImageURL();
            everyZalvovanProfile = profile;
            channelName = "EveryZalvovan";
        }
    }
}
