/*
 * Defines numeric result codes that callers return and compare to report success or the kind of
 * failure. Values are grouped by area: generic results, network state, SIP outcomes, HTTP
 * statuses, attachments, database and storage. Each block sits in its own numeric range, so a code
 * can be traced to its area by value alone.
 */
package com.dormeren.smartms.constant;

public class ErrorCode {

	/**
	 * Generic results are -1 for error, -2 for unknown and 1 for success. Zero is not used, so a
	 * default int of 0 matches none of these.
	 */
	public static final int ERROR = -1;
	public static final int UNKNOWN = -2;
	public static final int OK = 1;

	/**
	 * Network state codes 2 and 3 sit just above OK and below the SIP block, which starts at 16.
	 */
	public static final int NETWORK_UNKNOWN = 2;

	public static final int NETWORK_UNAVAILABLE = 3;

	/**
	 * This is a String, unlike every other constant here, so it cannot be compared against the int
	 * codes and must be matched with equals.
	 */
	public static final String MSG_SIZE_QUOTA_EXCEEDED = "MSG_SIZE_QUOTA_EXCEEDED";

	/**
	 * 488 falls inside the HTTP range but is not one of the NETWORK_HTTP values below.
	 */
	public static final int SERVER_RESPONSE_ERROR = 488;

	/**
	 * Attachment codes start at 768; ATTACHMENT_SIZE_TOO_BIG, declared near the end, continues
	 * this block at 770.
	 */
	public static final int ATTACHMENT_UNKNOWN = 768;
	public static final int ATTACHMENT_NOT_FOUND = 769;

	/**
	 * Storage codes start at 1280; STORAGE_FILE_NOT_FOUND, declared last, continues this block at
	 * 1282.
	 */
	public static final int STORAGE_UNKNOWN = 1280;
	public static final int STORAGE_FULL = 1281;

	public static final int DATABASE_UNKNOWN = 1024;

	/**
	 * SIP outcome codes run from 16 to 23 in order, with 16 meaning success.
	 */
	public static final int NETWORK_SIP_OK = 16;

	public static final int NETWORK_SIP_TIMEOUT = 17;

	public static final int NETWORK_SIP_INTERNAL_SERVER_ERROR = 18;

	public static final int NETWORK_SIP_UNAUTHORIZED = 19;

	public static final int NETWORK_SIP_AUTH_ERROR = 20;

	public static final int NETWORK_SIP_BAD_DEVICE = 21;

	public static final int NETWORK_SIP_SERVICE_CONFIGURATION = 22;

	public static final int NETWORK_SIP_CONNECTION_CLOSED = 23;

	/**
	 * The NETWORK_HTTP values use the HTTP status numbers themselves, so a response status can be
	 * compared with them directly.
	 */
	public final static int NETWORK_HTTP_CONTINUE = 100;

	public final static int NETWORK_HTTP_SWITCHING_PROTOCOLS = 101;

	public final static int NETWORK_HTTP_PROCESSING = 102;

	public final static int NETWORK_HTTP_OK = 200;

	public final static int NETWORK_HTTP_CREATED = 201;

	public final static int NETWORK_HTTP_NON_AUTHORITATIVE_INFORMATION = 203;

	public final static int NETWORK_HTTP_NO_CONTENT = 204;

	public final static int NETWORK_HTTP_RESET_CONTENT = 205;

	public final static int NETWORK_HTTP_PARTIAL_CONTENT = 206;

	public final static int NETWORK_HTTP_MULTI_STATUS = 207;

	public final static int NETWORK_HTTP_MULTIPLE_CHOICES = 300;

	public final static int NETWORK_HTTP_MOVED_PERMANENTLY = 301;

	public final static int NETWORK_HTTP_MOVED_TEMPORARILY = 302;

	public final static int NETWORK_HTTP_SEE_OTHER = 303;

	public final static int NETWORK_HTTP_NOT_MODIFIED = 304;

	public final static int NETWORK_HTTP_USE_PROXY = 305;

	public final static int NETWORK_HTTP_TEMPORARY_REDIRECT = 307;

	public final static int NETWORK_HTTP_BAD_REQUEST = 400;

	public final static int NETWORK_HTTP_UNAUTHORIZED = 401;

	public final static int NETWORK_HTTP_PAYMENT_REQUIRED = 402;

	public final static int NETWORK_HTTP_FORBIDDEN = 403;

	public final static int NETWORK_HTTP_NOT_FOUND = 404;

	public final static int NETWORK_HTTP_METHOD_NOT_ALLOWED = 405;

	public final static int NETWORK_HTTP_NOT_ACCEPTABLE = 406;

	public final static int NETWORK_HTTP_PROXY_AUTHENTICATION_REQUIRED = 407;

	public final static int NETWORK_HTTP_REQUEST_TIMEOUT = 408;

	public final static int NETWORK_HTTP_CONFLICT = 409;

	public final static int NETWORK_HTTP_GONE = 410;

	public final static int NETWORK_HTTP_LENGTH_REQUIRED = 411;

	public final static int NETWORK_HTTP_PRECONDITION_FAILED = 412;

	public final static int NETWORK_HTTP_REQUEST_TOO_LONG = 413;

	public final static int NETWORK_HTTP_REQUEST_URI_TOO_LONG = 414;

	public final static int NETWORK_HTTP_UNSUPPORTED_MEDIA_TYPE = 415;

	public final static int NETWORK_HTTP_REQUESTED_RANGE_NOT_SATISFIABLE = 416;

	public final static int NETWORK_HTTP_EXPECTATION_FAILED = 417;

	public final static int NETWORK_HTTP_INSUFFICIENT_SPACE_ON_RESOURCE = 419;

	public final static int NETWORK_HTTP_METHOD_FAILURE = 420;

	public final static int NETWORK_HTTP_UNPROCESSABLE_ENTITY = 422;

	public final static int NETWORK_HTTP_LOCKED = 423;

	public final static int NETWORK_HTTP_FAILED_DEPENDENCY = 424;

	public final static int NETWORK_HTTP_INTERNAL_SERVER_ERROR = 500;

	public final static int NETWORK_HTTP_NOT_IMPLEMENTED = 501;

	public final static int NETWORK_HTTP_BAD_GATEWAY = 502;

	public final static int NETWORK_HTTP_SERVICE_UNAVAILABLE = 503;

	public final static int NETWORK_HTTP_GATEWAY_TIMEOUT = 504;

	public final static int NETWORK_HTTP_VERSION_NOT_SUPPORTED = 505;

	public final static int NETWORK_HTTP_INSUFFICIENT_STORAGE = 507;

	public static final int ATTACHMENT_SIZE_TOO_BIG = 770;

	public static final int STORAGE_FILE_NOT_FOUND = 1282;
}
