/*
 * Manages one client connection to a SIP server through the JAIN SIP stack. It builds the stack
 * from resource and preference settings, sends outgoing requests, answers requests from the
 * server, and turns the stack's callbacks into events for the SipManager. sendRequest reconnects
 * when the stack is dead, runs an authentication exchange first when the user is not yet
 * authenticated, and switches to a fallback stack name and proxy when the connection cannot be
 * made. Replies arrive in processResponse, which uses mIsAuthentication to tell the authentication
 * reply from ordinary replies and reports through mCurrentRequestHolder, the only request tracked
 * at a time. The Call-ID is fixed for each connection and the CSeq grows with each sent request.
 */
package com.dormeren.smartms.network.sip;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.constant.ErrorCode;
import com.dormeren.smartms.network.sip.parser.AuthenticationParser;
import com.dormeren.smartms.network.sip.request.outgoing.AuthenticationRequest;
import com.dormeren.smartms.network.sip.request.outgoing.BaseRequest;
import com.dormeren.smartms.network.sip.request.outgoing.GetNewMessagesRequest;
import com.dormeren.smartms.network.sip.request.outgoing.NewAccountRequest;
import com.dormeren.smartms.service.MessagesWaitingManager;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.Logger;

import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TooManyListenersException;

import javax.net.ssl.SSLContext;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.header.CallID;
import gov.nist.javax.sip.header.ContentType;
import gov.nist.javax.sip.message.SIPRequest;
import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.PeerUnavailableException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.TransportNotSupportedException;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Implements SipListener so the provider created in createSipStack delivers requests, responses,
 * timeouts, IO errors and transaction ends to the methods below. Each instance keeps its own
 * stack, factories and counters, while the settings read from resources are static and shared by
 * all instances.
 */
public class SipConnection implements SipListener {

    private static final String TAG = Logger.getTagForClass(SipConnection.class);

    // --------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------
    // Private static constants
    // --------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------

    private static final String SIP_STACK_LOGGER_CLASSPATH = StackLogger.class.getName();
    /**
     * Class name given to the stack in configureTls, and only when the security policy flag is on
     * and Class.forName resolves it.
     */
    private static final String SIP_STACK_TLS_SECURITY_POLICY_CLASSPATH = TlsSecurityPolicy.class.getName();
    /** Keystore type for the sip stack */
    private static final String SIP_STACK_TLS_KEYSTORE_TYPE = "BKS";
    /**
     * TLS versions in order of preference. getTlsClientProtocols keeps only those the platform
     * supports, and returns this full string when none match or the lookup fails.
     */
    private static final String SIP_STACK_TLS_CLIENT_PROTOCOLS = "TLSv1.2,TLSv1.1,TLSv1";

    /**
     * Delay between the notification that the socket has been closed and the error notification
     * This delay allows other threads to terminate their connection with the socket before it is killed
     */
    private static final int SOCKET_CLOSED_HANDLING_DELAY = 750;

    /**
     * Type and subtype pairs for message bodies. getRequest drops an empty string body when the
     * request's type is application, and sendResponse always tags response content as
     * application/json.
     */
    public static final String CONTENT_TYPE_APPLICATION = "application";
    public static final String CONTENT_TYPE_MULTIPART = "multipart";
    public static final String CONTENT_SUB_TYPE_JSON = "json";
    public static final String CONTENT_SUB_TYPE_MIXED = "mixed";

    // --------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------
    // Private static attributes
    // --------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------

    public static String LOCAL_FQDN;
    /**
     * All settings from here down are filled by loadParams from resources and preferences. They
     * are static, so an instance that loads them again overwrites them for every instance.
     */
    private static int SIP_MAX_FORWARDS;
    /**
     * Each proxy address is LOCAL_FQDN followed directly by a port resource string. getProperties
     * then appends "/" and the transport, giving FQDN + port string + "/TLS" when TLS is enabled.
     */
    private static String SIP_SERVER_ADDRESS;
    private static String FALLBACK_SIP_SERVER_ADDRESS;
    /**
     * Stack names paired with the two proxy addresses; getProperties picks the pair according to
     * mFallbackPort.
     */
    private static String SIP_STACK_NAME;
    private static String FALLBACK_SIP_STACK_NAME;

    /**
     * User part and host of the Request-URI and To header of every outgoing request.
     */
    private static String SIP_TO_USERNAME;

    private static String SIP_TO_ADDRESS;

    // Sip listener logger parameters
    private static String SIP_STACK_LEVEL;
    private static String SIP_STACK_PATH;
    private static String SIP_STACK_THREAD_AUDIT;
    private static String SIP_STACK_REENTRANT_LISTENER;
    private static String SIP_STACK_THREAD_POOL_SIZE;
    private static String SIP_STACK_MAX_RESPONSE_TIME;
    private static String SIP_STACK_MAX_TX;
    private static String SIP_STACK_READ_TIMEOUT;
    /**
     * Either "TLS" or "TCP", chosen by a boolean resource. It names both the listening point
     * transport and the proxy transport, and "TLS" makes getProperties call configureTls.
     */
    private static String SIP_TRANSPORT_TYPE;
    private static String SIP_STACK_TLS_KEYSTORE_PASSWORD;
    private static boolean SIP_STACK_TLS_SECURITY_POLICY_ENABLED;

    /**
     * Host part of the From URI; the user part comes from the stored user name.
     */
    private static String SIP_FROM_ADDRESS;
    /**
     * MOBILE_IP_ADRESS and MOBILE_PORT are where the listening point binds in createSipStack.
     * DEFAULT_MOBILE_ADRESS goes into the Contact and Via headers, together with the port the
     * listening point reports.
     */
    private static String MOBILE_IP_ADRESS;
    private static String DEFAULT_MOBILE_ADRESS;
    private static int MOBILE_PORT;

    // --------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------
    // Private attributes
    // --------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------

    private Context mContext;
    /**
     * Receives every event this class produces. Depending on the event, the payload is a
     * RequestHolder, a RequestEvent, a ResponseHolder, a request UUID or an error string.
     */
    private final SipManager mSipManager;
    private final SmartMsPreference mPreferences;

    /**
     * Source of the per-instance constant and of the random part of each Call-ID.
     */
    private Random mRandom;
    /**
     * The stack, listening point and provider are created together in createSipStack. sendRequest
     * treats a null provider as a failed connection.
     */
    private SipStackImpl mSipStack;
    private ListeningPoint mListeningPoint;
    private SipProvider mSipProvider;

    /**
     * Per-instance guard for loadParams. It is set even when loading was skipped, so resources are
     * read once per instance.
     */
    private boolean mParamsLoaded = false;
    /**
     * Selects the fallback stack name and proxy. Only connectionError changes it, so once a
     * fallback connection works, later connections stay on the fallback until the fallback also
     * fails.
     */
    private boolean mFallbackPort = false;

    private HeaderFactory mHeaderFactory;
    private AddressFactory mAddressFactory;
    private MessageFactory mMessageFactory;
    /**
     * One CallID object reused for all connections, with connect rewriting its value. Every
     * request of one connection therefore shares a Call-ID, and sendResponse can reject server
     * requests that carry an older one.
     */
    private CallIdHeader mCallIdHeader;
    /**
     * Rebuilt by each getRequest call.
     */
    private ContactHeader mContactHeader;
    /**
     * The single request in flight. Each sendRequest replaces it, and
     * notifyManagerForRequestCompleted, processTimeout and processSocketClosed clear it.
     */
    private RequestHolder mCurrentRequestHolder;

    /**
     * CSeq for the next outgoing request. It starts at 1, goes up by one only after a send
     * succeeds, and is not reset by reconnecting.
     */
    private long mCurrentCseq;
    /**
     * Counts connect calls and becomes the last field of the Call-ID.
     */
    private long mCallIdCount;
    /**
     * Random 32-bit value fixed for this instance, printed as the third hex field of every Call-ID
     * it builds.
     */
    private final long mInstanceConst;
    /**
     * True after a 200 reply to the authentication request. Every connect and disconnect clears
     * it, so each new connection must authenticate again.
     */
    private boolean isAuthenticated;
    /**
     * True while an authentication request awaits its reply. processResponse uses it to route the
     * next response to the authentication branch and clears it there.
     */
    private boolean mIsAuthentication;

    /** State flag indicating that the SIP socket has been closed by the server */
    private boolean mStateSocketClosing;

    /**
     * Reports only the flag; unlike isChannelSipClosed, it does not check whether the stack is
     * alive.
     */
    public boolean isAuthenticated() {
        return isAuthenticated;
    }

    // --------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------
    // "Most useful" methods
    // --------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------

    public SipConnection(Context context, SipManager sipManager) {
        // Only prepares counters and the Call-ID holder. No stack exists until connect is called,
        // and the Call-ID value is set there.
        mRandom = new Random();
        mCurrentCseq = 1;
        mCallIdHeader = new CallID();
        mCallIdCount = 0;
        // The mask keeps the low 32 bits, so the value is never negative. For example, a nextLong
        // of -1 becomes 0xFFFFFFFF (4294967295), which still fits the eight hex digits of the
        // Call-ID field.
        mInstanceConst = (mRandom.nextLong() & 0xffffffffL);
        mContext = context;
        mSipManager = sipManager;
        mPreferences = SmartMsPreference.getInstance(context);
        mStateSocketClosing = false;
    }

    /**
     * Reads all stack and header settings. It must run before getRequest or getProperties, which
     * connect guarantees by calling it first.
     */
    private void loadParams() {
        if (!mParamsLoaded) {

            // The server host comes from preferences, so both proxy addresses built below use the
            // FQDN stored when this instance first loads its parameters.
            LOCAL_FQDN =
                    SmartMsPreference.getInstance(SmartMsApplication.getContext()).getString("current_fqdn",
                            SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_CURRENT_FQDN);

            SIP_TRANSPORT_TYPE = mContext.getResources().getBoolean(R.bool.sip_tls_enabled) ? "TLS" : "TCP";
            SIP_TO_USERNAME = mContext.getResources().getString(R.string.sip_to_username);
            SIP_TO_ADDRESS = mContext.getResources().getString(R.string.sip_to_address);

            SIP_FROM_ADDRESS = mContext.getResources().getString(R.string.sip_from_address);
            DEFAULT_MOBILE_ADRESS = mContext.getResources().getString(R.string.sip_default_mobile_address);
            MOBILE_IP_ADRESS = mContext.getResources().getString(R.string.sip_mobile_ip_adress);
            MOBILE_PORT = mContext.getResources().getInteger(R.integer.sip_mobile_port);

            SIP_MAX_FORWARDS = mContext.getResources().getInteger(R.integer.sip_max_forwards);
            // No separator is added here, so the port resource string alone decides how host and
            // port are joined.
            SIP_SERVER_ADDRESS = LOCAL_FQDN + mContext.getResources().getString(R.string.default_sip_port);
            FALLBACK_SIP_SERVER_ADDRESS = LOCAL_FQDN + mContext.getResources().getString(R.string.fallback_sip_port);

            SIP_STACK_NAME = mContext.getResources().getString(R.string.sip_stack_name);
            FALLBACK_SIP_STACK_NAME = mContext.getResources().getString(R.string.sip_stack_fallback_name);

            SIP_STACK_LEVEL = mContext.getResources().getString(R.string.sip_stack_log_level);
            SIP_STACK_PATH = mContext.getResources().getString(R.string.sip_stack_path);
            SIP_STACK_TLS_KEYSTORE_PASSWORD = mContext.getResources().getString(R.string.sip_tls_keystore_password);
            SIP_STACK_TLS_SECURITY_POLICY_ENABLED =
                    mContext.getResources().getBoolean(R.bool.sip_tls_security_policy_enabled);

            SIP_STACK_MAX_RESPONSE_TIME = mContext.getResources().getString(R.string.sip_stack_max_response_time);
            SIP_STACK_MAX_TX = mContext.getResources().getString(R.string.sip_stack_max_tx);
            SIP_STACK_READ_TIMEOUT = mContext.getResources().getString(R.string.sip_stack_read_timeout);
            SIP_STACK_REENTRANT_LISTENER = mContext.getResources().getString(R.string.sip_stack_reentrant_listener);
            SIP_STACK_THREAD_POOL_SIZE = mContext.getResources().getString(R.string.sip_stack_thread_pool_size);
            SIP_STACK_THREAD_AUDIT = mContext.getResources().getString(R.string.sip_stack_thread_audit);
        }
        mParamsLoaded = true;
    }

    // --------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------
    // Public methods
    // --------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------

    /**
     * Connect to the SIP server by initializing all the components
     */
    public void connect() {
        // Starts from a null stack, provider and listening point and clears authentication. Any
        // failure inside createSipStack therefore leaves those fields null for sendRequest to
        // detect.
        Logger.d(TAG, "Connect");
        mSipStack = null;
        mSipProvider = null;
        mListeningPoint = null;
        isAuthenticated = false;
        loadParams();

        // Incremented before the Call-ID is built. The first connection ends its Call-ID with "01"
        // and the second with "02"; the hundredth gives "100", since %02d only pads and never
        // truncates.
        mCallIdCount = mCallIdCount + 1;

        // The Call-ID joins, in hex, the current time, a random int, the instance constant and the
        // connection count. A negative random int prints in its 32-bit two's-complement form,
        // still eight digits. A parse failure is ignored and leaves the previous value in place.
        try {
            mCallIdHeader
                    .setCallId(String.format("%08X-%08X-%08X-%02d", System.currentTimeMillis(), mRandom.nextInt(),
                            mInstanceConst, mCallIdCount));
        } catch (ParseException ignore) {}
        // Factories are created before the stack because getRequest and sendResponse depend on
        // them. Errors in either step are only logged, never thrown to the caller.
        SipFactory sipFactory = SipFactory.getInstance();
        sipFactory.setPathName(SIP_STACK_PATH);
        createFactory(sipFactory);
        createSipStack(sipFactory);
    }

    /**
     * Builds a complete SIP request from a BaseRequest, using the current Call-ID and CSeq. A
     * failed header is logged and left null instead of stopping the build. A ParseException while
     * creating the request or adding its headers is logged, and the request built so far, or null,
     * is returned.
     */
    private Request getRequest(BaseRequest baseRequest) {
        // initData is called before any getter below reads the request.
        baseRequest.initData();
        SipURI toURI = null;
        try {
            toURI = mAddressFactory.createSipURI(SIP_TO_USERNAME, SIP_TO_ADDRESS);
        } catch (ParseException e) {
            Logger.e(TAG, "SIP Stack - URI creation failed (username=" + SIP_TO_USERNAME + " / ipAddress="
                    + SIP_TO_ADDRESS + ") : " + e.getMessage());
            e.printStackTrace();
        }
        String requestMethodName = baseRequest.getMethodName();
        CallIdHeader callIdHeader = getCallIdHeader();
        CSeqHeader cseqHeader = null;
        try {
            // The CSeq is read but not incremented here; sendRequest and
            // handleAuthentificationRequest increment it after a successful send.
            cseqHeader = mHeaderFactory.createCSeqHeader(getCurrentCseq(), requestMethodName);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "CSeqHeader creation failed : " + e.getMessage(), e);

        }

        String userName = mPreferences.getString("user_name", "");
        // Plus signs are removed, so a stored "+15550100" is used as "15550100" in the From and
        // Contact URIs.
        userName = userName.replace("+", "");
        FromHeader fromHeader = null;
        try {
            SipURI fromURI = mAddressFactory.createSipURI(userName, SIP_FROM_ADDRESS);
            Address fromNameAddress = mAddressFactory.createAddress(fromURI);

            fromHeader = mHeaderFactory.createFromHeader(fromNameAddress, "12345");
        } catch (ParseException e) {
            Logger.e(TAG, "FromHeader creation failed : " + e.getMessage(), e);
            e.printStackTrace();
        }
        ToHeader toHeader = null;
        Address toNameAddress = mAddressFactory.createAddress(toURI);
        try {
            toHeader = mHeaderFactory.createToHeader(toNameAddress, null);
        } catch (ParseException e) {
            Logger.e(TAG, "ToHeader creation failed : " + e.getMessage(), e);
            e.printStackTrace();
        }

        // The Contact uses the default mobile address with the listening point's port. getPort
        // returns -1 when there is no listening point.
        String ipAddress = DEFAULT_MOBILE_ADRESS;
        int port = getPort();
        try {
            SipURI contactSipURI = mAddressFactory.createSipURI(userName, ipAddress);
            contactSipURI.setPort(port);
            Address contactAddress = mAddressFactory.createAddress(contactSipURI);
            mContactHeader = mHeaderFactory.createContactHeader(contactAddress);
        } catch (ParseException e) {
            Logger.e(TAG, "SIP URI creation failed (username=" + userName + " / ipAddress=" + ipAddress + ") : "
                    + e.getMessage(), e);
            e.printStackTrace();
        }
        // The Via header uses the listening point's transport and port; the transport is null when
        // there is no listening point.
        String transport = getTransport();

        List<ViaHeader> viaList = new ArrayList<>();
        try {
            ViaHeader viaHeader = mHeaderFactory.createViaHeader(DEFAULT_MOBILE_ADRESS, port, transport, null);
            viaList.add(viaHeader);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "ViaHeader creation failed : " + e.getMessage(), e);
        }
        MaxForwardsHeader maxForwards = null;
        try {
            maxForwards = mHeaderFactory.createMaxForwardsHeader(SIP_MAX_FORWARDS);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
            Logger.e(TAG, "MaxForwardsHeader creation failed (InvalidArgumentException) : " + e.getMessage(), e);
        }

        Request request = null;
        try {
            request =
                    mMessageFactory.createRequest(toURI, requestMethodName, callIdHeader, cseqHeader, fromHeader,
                            toHeader, viaList, maxForwards);
            // The Contact is added after creation because createRequest takes no Contact argument.
            request.addHeader(mContactHeader);

            // Extra headers from the request are added in the map's iteration order. Entries with
            // a null or empty value are skipped.
            Map<String, String> headers = baseRequest.getHeader();
            if ((headers != null) && (headers.size() > 0)) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (!TextUtils.isEmpty(value)) {
                        request.addHeader(mHeaderFactory.createHeader(key, value));
                    }
                }
            }

            // A body is attached only when present. For an application content type it is cast to
            // String and dropped when empty. Other types, such as multipart, are attached without
            // that check.
            Object content = baseRequest.getBody();
            if (content != null) {
                ContentTypeHeader contentTypeHeader = baseRequest.getContentType();
                boolean addContent = true;
                if (CONTENT_TYPE_APPLICATION.equals(contentTypeHeader.getContentType())) {
                    addContent = (((String) content).length() != 0);
                }
                if (addContent) {
                    request.setContent(content, contentTypeHeader);
                }
            }

        } catch (ParseException e) {
            e.printStackTrace();
            Logger.e(TAG, "Request creation failed (ParseException) : " + e.getMessage(), e);
        }

        return request;
    }

    private CallIdHeader getCallIdHeader() {
        return mCallIdHeader;
    }

    /**
     * Disconnect from the server by releasing SIP components
     */
    public void disconnect() {
        // The listener is removed first so the stack stops calling back into this instance during
        // teardown. Then the listening point, provider and stack are released in that order.
        Logger.d(TAG, "Disconnect");
        if (mSipProvider != null) {
            mSipProvider.removeSipListener(this);
        }
        try {
            if (mSipStack != null) {
                if (mListeningPoint != null) {
                    mSipStack.deleteListeningPoint(mListeningPoint);
                }
                if (mSipProvider != null) {
                    mSipStack.deleteSipProvider(mSipProvider);
                    mSipProvider = null;
                }
                if (mSipStack != null) {
                    mSipStack.stop();
                }
                mSipStack = null;
            }
        } catch (ObjectInUseException e) {
            e.printStackTrace();
            Logger.e(TAG, "SIP stack disconnection failed : " + e.getMessage(), e);
        } finally {
            // Runs even when a deletion throws ObjectInUseException, so the next sendRequest finds
            // no stack and reconnects. It also clears the socket-closing flag.
            mSipStack = null;
            mSipProvider = null;
            isAuthenticated = false;
            mStateSocketClosing = false;
        }
    }

    /**
     * Disconnect and connect to the SIP server
     */
    public void reconnect() {
        // Keeps mFallbackPort as it is, so it reconnects to whichever proxy is currently selected.
        Logger.d(TAG, "Reconnect");
        disconnect();
        connect();
    }

    /**
     * Send a request to the SIP server
     * 
     * @param requestHolder Request to send
     */
    public void sendRequest(RequestHolder<?, ?> requestHolder) {
        // While processSocketClosed is reporting a closed socket, requests are dropped without any
        // event to the manager.
        if (mStateSocketClosing) {
            Logger.d(TAG, "SIP Stack - disconnecting, ignoring this request.");
            return;

        }
        // A missing or dead stack is rebuilt synchronously before the request is handled.
        if ((mSipStack == null) || (!mSipStack.isAlive())) {
            Logger.d(TAG, "SIP Stack - is not alive to send request.");
            reconnect();
        }
        // The holder is stored before the provider check so that connectionError can resend it
        // after switching proxy.
        mCurrentRequestHolder = requestHolder;
        // A null provider means createSipStack failed. On the normal proxy, connectionError sets
        // mFallbackPort, disconnects and calls sendRequest again, which reconnects with the
        // fallback settings. If the provider is still null, connectionError clears the flag and
        // reports ERROR with NETWORK_SIP_CONNECTION_CLOSED.
        if (mSipProvider == null) {
            connectionError();
            return;
        }
        BaseRequest request = mCurrentRequestHolder.getRequest();
        // If the user is already authenticated, we directly send a GetNewMessageRequest
        if (isAuthenticated && (request instanceof GetNewMessagesRequest)
                && !((GetNewMessagesRequest) request).getIsFromGCM()) {
            // Reported as SUCCESS without contacting the server, then completed. A
            // GetNewMessagesRequest marked as coming from GCM skips this branch and is sent to the
            // server.
            mSipManager.sendEvent(SipManager.Event.SUCCESS, mCurrentRequestHolder);
            notifyManagerForRequestCompleted();
            // Else we send the intended request only if it is a new account request, or the user is already
            // authenticated
        } else if ((request instanceof NewAccountRequest) || isAuthenticated) {
            Request sipRequest = getRequest(request);
            try {
                // Each request gets its own client transaction; its reply arrives later through
                // processResponse.
                ClientTransaction clientTransaction = mSipProvider.getNewClientTransaction(sipRequest);

                if (Request.REGISTER.equals(sipRequest.getMethod())) {
                    Logger.d(TAG, "SIP Stack - send newAccountRequest\n" + sipRequest);
                } else {
                    Logger.d(TAG, "SIP Stack - send normal SIP request\n" + sipRequest);
                }
                clientTransaction.sendRequest();

                // Reached only after the send succeeds, so a failed send leaves the CSeq for the
                // next request unchanged.
                mCurrentCseq += 1;
            } catch (SipException e) {
                e.printStackTrace();
                Logger.e(TAG, "SIP Stack - exception received: " + e.getMessage(), e);
                // A failed new account request falls back to the alternate port
                if (request instanceof NewAccountRequest) {
                    // Only a failed NewAccountRequest starts the fallback. Other failed sends are
                    // only logged and leave mCurrentRequestHolder set.
                    connectionError();
                }
            }
        } else {
            // The request is neither a NewAccountRequest nor sent by an authenticated user. It
            // stays in mCurrentRequestHolder while authentication runs, and processResponse sends
            // or completes it after a 200 reply.
            handleAuthentificationRequest();
        }

    }

    /**
     * send the authentication request to the server
     * 
     */
    private void handleAuthentificationRequest() {
        // Authenticates with the stored password, the device ID and the GCM registration ID. A
        // missing password falls back to an empty string.
        AuthenticationRequest authenticationRequest;
        // Set before any check or send so that the next response is treated as the authentication
        // reply.
        mIsAuthentication = true;
        String pwd = mPreferences.getString("user_pwd", "");
        String deviceId = CommonUtil.getDeviceId(mContext);
        String gcmRegisterId = SmartMsPreference.getInstance(mContext).getString("gcm_reg_id", "");
        // Without a registration ID nothing is sent: the flag is cleared and ERROR is reported for
        // the pending request.
        if (gcmRegisterId.isEmpty()) {
            Logger.w(TAG, "GCM Registration id is empty. Abort request");
            mIsAuthentication = false;
            mSipManager.sendEvent(SipManager.Event.ERROR, mCurrentRequestHolder);
            return;
        }
        authenticationRequest =
                new AuthenticationRequest(mContext, pwd, deviceId, gcmRegisterId);

        Request request = getRequest(authenticationRequest);
        try {
            ClientTransaction clientTransaction = mSipProvider.getNewClientTransaction(request);

            Logger.d(TAG, "SIP Stack - send authentication SIP message\n" + request);

            clientTransaction.sendRequest();
            mCurrentCseq += 1;
        } catch (SipException e) {
            e.printStackTrace();
            Logger.e(TAG, "SIP Stack - exception received: " + e.getMessage(), e);
            // Here a send failure starts the fallback whatever the pending request type, unlike
            // the send in sendRequest.
            connectionError();
        }
    }

    /**
     * Send a response to the SIP server
     * 
     * @param responseHolder Response to send
     */
    public void sendResponse(ResponseHolder responseHolder) {
        // The return comes before the try, so no INCOMING_RESPONSE_COMPLETED event is sent for a
        // response dropped here.
        if (mStateSocketClosing) {
            Logger.d(TAG, "SIP Stack - disconnecting, ignoring this response.");
            return;
        }
        try {
            RequestEvent requestEvent = responseHolder.getRequestEvent();

            Request request = requestEvent.getRequest();
            // A server request from an earlier connection carries a different Call-ID. Throwing
            // skips the reply and lands in the generic catch below.
            if (request instanceof SIPRequest) {
                SIPRequest sipRequest = (SIPRequest) request;
                CallIdHeader callIdHeader = sipRequest.getCallId();

                if (!callIdHeader.equals(mCallIdHeader)) {
                    throw new Exception("Response for an older connection");
                }
            }

            // The status line comes from the holder and the other headers are derived from the
            // incoming request.
            Response response = mMessageFactory.createResponse(responseHolder.getStatusCode(), request);

            if (responseHolder.getContent() != null) {
                ContentType contentType = new ContentType(CONTENT_TYPE_APPLICATION, CONTENT_SUB_TYPE_JSON);
                response.setContent(responseHolder.getContent(), contentType);
            }
            Logger.d(TAG, "SIP Stack - send SIP response\n" + response);
            // Each incoming request gets a new server transaction that carries the reply.
            ServerTransaction serverTransaction = mSipProvider.getNewServerTransaction(request);
            serverTransaction.sendResponse(response);

        } catch (SipException e) {
            Logger.e(TAG, "SIP Stack- send response failed (SIP Exception) : " + e.getMessage(), e);
        } catch (Exception e) {
            Logger.e(TAG, "SIP Stack - send response failed (Exception) : " + e.getMessage(), e);
        } finally {
            // Sent whether the reply went out, failed, or was rejected as stale, so the manager
            // hears exactly once that handling of this holder ended.
            mSipManager.sendEvent(SipManager.Event.INCOMING_RESPONSE_COMPLETED, responseHolder);
        }
    }

    /**
     * Indicates whether or not the Sip transport channel is closed
     * 
     * @return True if the channel is closed
     */
    public boolean isChannelSipClosed() {
        // An unauthenticated connection counts as closed even when its stack is alive.
        return !isAuthenticated || (mSipStack == null) || (!mSipStack.isAlive());
    }

    private long getCurrentCseq() {
        return mCurrentCseq;
    }

    /**
     * Null when no listening point exists, for example before connect or after createSipStack
     * failed.
     */
    private String getTransport() {
        return mListeningPoint != null ? mListeningPoint.getTransport() : null;
    }

    /**
     * -1 when no listening point exists.
     */
    private int getPort() {
        return mListeningPoint != null ? mListeningPoint.getPort() : -1;
    }

    // --------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------
    // Private methods
    // --------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------

    private void createFactory(SipFactory sipFactory) {
        // Each factory is created independently. A failure leaves only that factory null, and the
        // remaining ones are still attempted.
        try {
            Logger.v(TAG, "create header factory");
            mHeaderFactory = sipFactory.createHeaderFactory();
        } catch (PeerUnavailableException e) {
            e.printStackTrace();
            Logger.e(TAG, "HeaderFactory creation failed : " + e.getMessage(), e);

        }
        try {
            Logger.v(TAG, "create address factory");
            mAddressFactory = sipFactory.createAddressFactory();
        } catch (PeerUnavailableException e) {
            e.printStackTrace();
            Logger.e(TAG, "AddressFactory creation failed : " + e.getMessage(), e);
        }
        try {
            Logger.v(TAG, "create message factory");
            mMessageFactory = sipFactory.createMessageFactory();
        } catch (PeerUnavailableException e) {
            e.printStackTrace();
            Logger.e(TAG, "MessageFactory creation failed : " + e.getMessage(), e);
        }
    }

    private void createSipStack(SipFactory sipFactory) {
        try {
            // The steps run in order, and a failed step leaves every later field null. For
            // example, if createListeningPoint throws, the stack stays started while
            // mListeningPoint and mSipProvider stay null, and sendRequest then goes to
            // connectionError.
            mSipStack = (SipStackImpl) sipFactory.createSipStack(getProperties());
            mSipStack.start();

            mListeningPoint =
                    mSipStack.createListeningPoint(MOBILE_IP_ADRESS, MOBILE_PORT, SIP_TRANSPORT_TYPE);
            mSipProvider = mSipStack.createSipProvider(mListeningPoint);

            // This listener is registered last, so callbacks start only once the provider exists.
            mSipProvider.addSipListener(this);
        } catch (PeerUnavailableException e) {
            e.printStackTrace();
            Logger.e(TAG, "SIP Stack - create sipStack failed : " + e.getMessage(), e);
        } catch (TransportNotSupportedException e) {
            e.printStackTrace();
            Logger.e(TAG, "SIP Stack - ListeningPoint creation failed : " + e.getMessage(), e);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
            Logger.e(TAG, "SIP Stack - ListeningPoint creation failed : " + e.getMessage(), e);
        } catch (ObjectInUseException e) {
            e.printStackTrace();
            Logger.e(TAG, "SIP Stack - SipProvider creation failed : " + e.getMessage(), e);
        } catch (TooManyListenersException e) {
            e.printStackTrace();
            Logger.e(TAG, "SIP Stack - SipSipListener attribution failed : " + e.getMessage(), e);
        } catch (SipException e) {
            e.printStackTrace();
            Logger.e(TAG, "SIP Stack - Unable to start the SIP stack : " + e.getMessage(), e);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, " SIP Stack - error " + e.getMessage(), e);
        }
    }

    // --------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------
    // Listeners
    // --------------------------------------------------------------------------------
    // --------------------------------------------------------------------------------

    @Override
    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {

        // Logs the ended dialog's identifiers only; no state changes.
        String callId = dialogTerminatedEvent.getDialog().getCallId().getCallId();
        String dialogId = dialogTerminatedEvent.getDialog().getDialogId();
        String localTag = dialogTerminatedEvent.getDialog().getLocalTag();
        Logger.v(TAG, "SIP Stack - processDialogTerminated : ---> " + "\n" + "callId" + " : " + callId + "\n"
                + "dialogId" + " : " + dialogId + "\n" + "localTag" + " : " + localTag);
    }

    @Override
    public void processIOException(IOExceptionEvent ioExceptionEvent) {
        // Any IO error from the stack is handled as a socket closed by the server.
        Logger.d(TAG, "SIP Stack - processIOException : ---> ");
        // The connection to the server is lost (closed by the server or unusable)
        processSocketClosed();
    }

    @Override
    public void processRequest(RequestEvent requestEvent) {
        // Passes the RequestEvent to the manager. sendResponse later takes a ResponseHolder
        // wrapping such an event.
        if (requestEvent == null) {
            Logger.w(TAG, "SIP Stack - processRequest : requestEvent is null");
        } else {
            Logger.d(TAG, "SIP Stack - received SIP request from server\n" + requestEvent.getRequest());
            mSipManager.sendEvent(SipManager.Event.INCOMING_REQUEST, requestEvent);
        }
    }

    @Override
    public void processResponse(ResponseEvent responseEvent) {
        // Two paths: the reply to a pending authentication request, or the reply to the ordinary
        // request in mCurrentRequestHolder.
        Response response = responseEvent.getResponse();

        if (response == null) {
            Logger.w(TAG, "SIP Stack - processResponse : Response is null");
        } else {
            Logger.d(TAG, "SIP Stack - Received SIP response from server\n" + response);
            if (mIsAuthentication) {
                // Cleared first, so any later reply takes the ordinary branch.
                mIsAuthentication = false;
                MessagesWaitingManager mwm = MessagesWaitingManager.getInstance(mContext);
                // Every authentication reply, whatever its status, is passed to
                // MessagesWaitingManager.
                mwm.updateFromMessage(response);

                int statusCode = response.getStatusCode();

                switch (statusCode) {
                    case Response.OK:
                        Logger.d(TAG, "Authentication passed");
                        // On a 200 the GCM counters are reset before the success event and the
                        // application status refresh.
                        initGCMParameters();
                        mSipManager.sendEvent(SipManager.Event.AUTHENTIFICATION_REQUEST_SUCCESS_COMPLETED,
                                mCurrentRequestHolder);
                        SmartMsApplication.getInstance().refreshApplicationStatus();

                        // Set before the pending request is resent; without it, sendRequest would
                        // start another authentication.
                        isAuthenticated = true;
                        BaseRequest request = mCurrentRequestHolder.getRequest();
                        // The authentication reply has already updated MessagesWaitingManager, so
                        // a pending GetNewMessagesRequest completes as SUCCESS without its own
                        // send. Any other pending request is now sent through sendRequest.
                        if (request instanceof GetNewMessagesRequest) {
                            mSipManager.sendEvent(SipManager.Event.SUCCESS, mCurrentRequestHolder);
                            notifyManagerForRequestCompleted();
                        } else {
                            sendRequest(mCurrentRequestHolder);
                        }
                        break;

                    // On a 500, the body bytes are turned into text and parsed.
                    // AUTHENTICATION_FAILED carries that error string, or "" when there is no
                    // body, instead of the holder, and the pending holder stays set.
                    case Response.SERVER_INTERNAL_ERROR:
                        Logger.d(TAG, "SIP Stack - Authentication failed");
                        Object content = response.getContent();
                        String errorResponse = null;
                        if (content != null) {
                            errorResponse = new String((byte[]) content);
                        }
                        if (!TextUtils.isEmpty(errorResponse)) {
                            AuthenticationParser authenticationParser = new AuthenticationParser();
                            errorResponse = authenticationParser.parseJsonOfFailed(errorResponse);
                        } else
                            errorResponse = "";
                        mSipManager.sendEvent(SipManager.Event.AUTHENTICATION_FAILED, errorResponse);
                        break;

                    // Any other status, such as 403, reports ERROR for the pending request without
                    // clearing the holder.
                    default:
                        mSipManager.sendEvent(SipManager.Event.ERROR, mCurrentRequestHolder);
                        break;
                }
            } else {
                // The body is read as bytes and decoded with the platform default charset.
                Object content = response.getContent();
                String contentString = null;
                if (content != null) {
                    contentString = new String((byte[]) content);
                }
                int statusCode = response.getStatusCode();
                Logger.d(TAG, "processResponse : statusCode -- " + statusCode + " / content -- " + contentString);

                // A 200 gives SUCCESS and a 500 gives NORMAL_FAILED, each carrying the body as the
                // result. Any other status sets no result and sends no outcome event.
                switch (statusCode) {
                    case Response.OK:
                        if (mCurrentRequestHolder != null) {
                            mCurrentRequestHolder.setResult(contentString);
                            mSipManager.sendEvent(SipManager.Event.SUCCESS, mCurrentRequestHolder);
                        }
                        break;
                    case Response.SERVER_INTERNAL_ERROR:
                        if (mCurrentRequestHolder != null) {
                            mCurrentRequestHolder.setResult(contentString);
                            mSipManager.sendEvent(SipManager.Event.NORMAL_FAILED, mCurrentRequestHolder);
                        }
                        break;
                    default:
                        break;
                }
                // Every ordinary reply completes and clears the current request, including one
                // such as a 404 that produced no outcome event.
                notifyManagerForRequestCompleted();
            }
        }
    }

    /**
     * Resets the GCM notifications counters in shared preferences.
     */
    private void initGCMParameters() {
        // Log old values.
        int currentGCMCounter =
                SmartMsPreference.getInstance(mContext).getInt("notifications_received_count", 0);
        // Resets the notification count and the first-notification date to 0 after each successful
        // authentication; the old values are only logged.
        Logger.d(TAG, "initGCMParameters : old GCM notifications received count is " + currentGCMCounter);
        // Set counter to 0.
        SmartMsPreference.getInstance(mContext).put("notifications_received_count", 0);
        Logger.d(TAG, "initGCMParameters : new GCM notifications received count is " + 0);

        // Log old values.
        long currentGCMReceiveDate = SmartMsPreference.getInstance(mContext).getLong(
                "first_notification_received_date", 0L);
        Logger.d(TAG, "initGCMParameters : old first GCM notification received date is " + currentGCMReceiveDate);
        // reset GCM receive date to 0
        SmartMsPreference.getInstance(mContext).putLong("first_notification_received_date", 0L);
        Logger.d(TAG, "initGCMParameters : new first GCM notification received date is " + 0);
    }

    private void notifyManagerForRequestCompleted() {
        // Does nothing when no request is tracked. Otherwise it sends OUTGOING_REQUEST_COMPLETED
        // with the request's UUID and clears the holder.
        if (mCurrentRequestHolder == null) {
            return;
        }
        mSipManager.sendEvent(SipManager.Event.OUTGOING_REQUEST_COMPLETED,
                mCurrentRequestHolder.getRequest().getUuid());
        mCurrentRequestHolder = null;

    }

    @Override
    public void processTimeout(TimeoutEvent timeoutEvent) {
        // Reports ERROR with NETWORK_SIP_TIMEOUT for the tracked request and clears it, without
        // sending OUTGOING_REQUEST_COMPLETED.
        String timeout = timeoutEvent.getTimeout().toString();
        Logger.d(TAG, "SIP Stack - SIP connection timeout (timeout == " + timeout + ")");
        if (mCurrentRequestHolder != null) {
            mCurrentRequestHolder.setErrorCode(ErrorCode.NETWORK_SIP_TIMEOUT);
            mSipManager.sendEvent(SipManager.Event.ERROR, mCurrentRequestHolder);
        }
        mCurrentRequestHolder = null;

    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
        // Logging only: each transaction's application data is cast to bytes and printed as text.
        Logger.d(TAG, "SIP Stack - processTransactionTerminated : ---> ");

        if (transactionTerminatedEvent.isServerTransaction()) {
            ServerTransaction severTransaction = transactionTerminatedEvent.getServerTransaction();

            Object content = severTransaction.getApplicationData();
            String errorResponse = null;
            if (content != null) {
                errorResponse = new String((byte[]) content);
            }
            Logger.d(TAG, "processTransactionTerminated : ServerTransaction -- content : " + errorResponse);
        } else {
            ClientTransaction clientTransaction = transactionTerminatedEvent.getClientTransaction();
            Object content = clientTransaction.getApplicationData();
            String errorResponse = null;
            if (content != null) {
                errorResponse = new String((byte[]) content);
            }
            Logger.d(TAG, "processTransactionTerminated : ClientTransaction -- content : " + errorResponse);
        }
    }

    private Properties getProperties() {
        // mFallbackPort chooses the stack name and outbound proxy together. For example, with the
        // fallback active and TCP, the proxy is FALLBACK_SIP_SERVER_ADDRESS + "/TCP".
        Properties properties = new Properties();
        if (!mFallbackPort) {
            properties.setProperty("javax.sip.STACK_NAME", SIP_STACK_NAME);
            properties.setProperty("javax.sip.OUTBOUND_PROXY", SIP_SERVER_ADDRESS + '/' + SIP_TRANSPORT_TYPE);
        } else {
            properties.setProperty("javax.sip.STACK_NAME", FALLBACK_SIP_STACK_NAME);
            properties.setProperty("javax.sip.OUTBOUND_PROXY", FALLBACK_SIP_SERVER_ADDRESS + '/' + SIP_TRANSPORT_TYPE);
        }
        Logger.d(TAG, "SIP Stack - set properties (name:'" + SIP_STACK_NAME + "',address:'" + SIP_SERVER_ADDRESS + "')");
        // Connections the server closes are reported through processIOException
        properties.setProperty("gov.nist.javax.sip.MESSAGE_PROCESSOR_FACTORY",
                SocketClosedMessageProcessorFactory.class.getName());
        // TLS keystore and protocol properties are added only when loadParams chose the TLS
        // transport.
        if (SIP_TRANSPORT_TYPE == "TLS") {
            configureTls(properties);
        }
        // print logging info
        try {
            // The tuning properties below are set only when the logger class loads. Otherwise only
            // the trace level is set, to NONE, and the other values are left to the stack.
            Class.forName(SIP_STACK_LOGGER_CLASSPATH);
            properties.setProperty("gov.nist.javax.sip.STACK_LOGGER", SIP_STACK_LOGGER_CLASSPATH);
            properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", SIP_STACK_LEVEL);
            properties.setProperty("gov.nist.javax.sip.THREAD_AUDIT_INTERVAL_IN_MILLISECS",
                    SIP_STACK_THREAD_AUDIT);
            properties.setProperty("gov.nist.javax.sip.REENTRANT_LISTENER",
                    SIP_STACK_REENTRANT_LISTENER);
            properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE",
                    SIP_STACK_THREAD_POOL_SIZE);
            properties.setProperty("gov.nist.javax.sip.MAX_LISTENER_RESPONSE_TIME",
                    SIP_STACK_MAX_RESPONSE_TIME);
            properties.setProperty("gov.nist.javax.sip.MAX_TX_LIFETIME_NON_INVITE", SIP_STACK_MAX_TX);
            properties.setProperty("gov.nist.javax.sip.READ_TIMEOUT", SIP_STACK_READ_TIMEOUT);
        } catch (ClassNotFoundException e) {
            Logger.e(TAG, "Sip stack logger class not found : " + e.getMessage());
            properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "NONE");
        }

        return properties;
    }

    private void configureTls(Properties properties) {

        // Store names come from preferences and are empty when none are stored.
        String keyStoreName = SmartMsPreference.getInstance(mContext).getString("tls_key_store", "");
        String trustKeyStoreName =
                SmartMsPreference.getInstance(mContext).getString("tls_trust_store", "");
        // On versions before Honeycomb, the trust store is also set as a JVM system property,
        // besides the stack property.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            System.setProperty("javax.net.ssl.trustStore", trustKeyStoreName);
        }
        properties.setProperty("javax.net.ssl.keyStore", keyStoreName);
        properties.setProperty("javax.net.ssl.trustStore", trustKeyStoreName);

        // The keystore type is always BKS. A password is passed only when its resource string is
        // not empty.
        properties.setProperty("javax.net.ssl.keyStoreType", SIP_STACK_TLS_KEYSTORE_TYPE);
        if (!TextUtils.isEmpty(SIP_STACK_TLS_KEYSTORE_PASSWORD)) {
            properties.setProperty("javax.net.ssl.keyStorePassword", SIP_STACK_TLS_KEYSTORE_PASSWORD);
        }

        properties.setProperty("gov.nist.javax.sip.TLS_CLIENT_PROTOCOLS", getTlsClientProtocols());

        // The policy class is passed only when the resource flag enables it and the class
        // resolves; otherwise the stack runs without one.
        if (SIP_STACK_TLS_SECURITY_POLICY_ENABLED
                && !TextUtils.isEmpty(SIP_STACK_TLS_SECURITY_POLICY_CLASSPATH)) {
            try {
                Class.forName(SIP_STACK_TLS_SECURITY_POLICY_CLASSPATH);
                properties.setProperty("gov.nist.javax.sip.TLS_SECURITY_POLICY",
                        SIP_STACK_TLS_SECURITY_POLICY_CLASSPATH);
            } catch (ClassNotFoundException e) {
                Logger.e(TAG, "Sip stack TLS security policy class not found : " + e.getMessage());
            }
        }
    }

    private static String getTlsClientProtocols() {
        try {
            // Keeps the preferred order while filtering. For example, a platform that supports
            // TLSv1.2 and TLSv1 but not TLSv1.1 gets "TLSv1.2,TLSv1".
            List<String> supported =
                    Arrays.asList(SSLContext.getDefault().getSupportedSSLParameters().getProtocols());
            StringBuilder protocols = new StringBuilder();
            for (String protocol : SIP_STACK_TLS_CLIENT_PROTOCOLS.split(",")) {
                if (supported.contains(protocol)) {
                    if (protocols.length() > 0) {
                        protocols.append(',');
                    }
                    protocols.append(protocol);
                }
            }
            if (protocols.length() > 0) {
                return protocols.toString();
            }
        } catch (NoSuchAlgorithmException e) {
            Logger.e(TAG, "Sip stack TLS protocols lookup failed : " + e.getMessage());
        }
        return SIP_STACK_TLS_CLIENT_PROTOCOLS;
    }

    /**
     * @return True if the SIP stack is alive, false otherwise
     */
    public boolean isAlive() {
        // True only when a stack exists and reports itself alive; authentication is not
        // considered.
        return ((mSipStack != null) && (mSipStack.isAlive()));
    }

    public void processSocketClosed() {
        // The flag stops a second IO error from reporting the same closure while this one is still
        // being handled.
        if (!mStateSocketClosing) {
            mStateSocketClosing = true;
            Logger.i(TAG, "SIP Stack - SIP Socket has been closed by server");

            // Socket closing state for the debug logger
            StackLogger.setSocketClosing(true);

            // Blocks the calling thread for 750 ms. The flag is already set, so sendRequest and
            // sendResponse drop work during that window.
            try {
                // We sleep in order to let other components release relative resources
                // (like the socket itself for example)
                Thread.sleep(SOCKET_CLOSED_HANDLING_DELAY);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // We create a dummy RequestHolder if needed
            RequestHolder<?, ?> requestHolder = mCurrentRequestHolder;
            // A holder with null contents is used when none is tracked, so the manager always
            // receives an ERROR carrying an error code.
            if (requestHolder == null) {
                Logger.d(TAG, "SIP Stack - Socket closed with no request ongoing (RequestHolder is null)");
                requestHolder = new RequestHolder<>(null, null, null);
            }

            // Error code notification
            requestHolder.setErrorCode(ErrorCode.NETWORK_SIP_CONNECTION_CLOSED);
            // Cleared before the event so that late replies find no request to report on.
            mCurrentRequestHolder = null;
            mSipManager.sendEvent(SipManager.Event.ERROR, requestHolder);

            // The stack itself is not torn down here; the next sendRequest reconnects only if the
            // stack is no longer alive.
            mStateSocketClosing = false;

            // Socket closing state for the debug logger
            StackLogger.setSocketClosing(false);
        }
    }

    private void connectionError() {
        Logger.d(TAG, "SIP Stack - connection error");
        // First failure: switch to the fallback proxy and retry the stored request. Second
        // failure: switch back and report the error.
        if (!mFallbackPort) {
            Logger.d(TAG, "SIP Stack - fallback to alternate port");
            // connect on alternate fallback port ...
            mFallbackPort = true;
            disconnect();
            // The retry cannot repeat indefinitely: the flag is now set, so a failure during this
            // retry takes the else branch.
            sendRequest(mCurrentRequestHolder);
        } else {
            Logger.d(TAG, "SIP Stack - fallback failed");
            mFallbackPort = false;
            // send back connexion error to callback thread of online request ...
            RequestHolder<?, ?> requestHolder = new RequestHolder<>(null, null, null);
            requestHolder.setErrorCode(ErrorCode.NETWORK_SIP_CONNECTION_CLOSED);
            mSipManager.sendEvent(SipManager.Event.ERROR, requestHolder);
        }
    }
}
