package com.dormeren.smartms.network.http;

import android.util.Base64;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.network.sip.SipConnection;
import com.dormeren.smartms.util.StringUtil;

import org.apache.http.message.BasicHeader;

public class HttpProtocol
{
	/**
	 * The id request path has no trailing slash. The other paths end in "/" because an id or
	 * number is appended to them.
	 */
	public static final String HTTP_GET_UPLOAD_ATTACHMENT_ID = "/upload";
	public static final String HTTP_GET_UPLOAD_ATTACHMENT_SIZE = "/upload/";
	public static final String HTTP_GET_ATTACHMENT_DOWNLOAD = "/download/";
	public static final String HTTP_GET_PICTURE_DOWNLOAD = "/picture/";
	public static final String HTTP_GET_LOGO_DOWNLOAD = "/logo/";
	/**
	 * Same value as HTTP_GET_UPLOAD_ATTACHMENT_SIZE, so the upload URL and the size URL for an id
	 * are identical. Only the request method tells them apart.
	 */
	public static final String HTTP_POST_ATTACHMENT_UPLOAD = "/upload/";
	public static final String WEB_SERVICE_METHOD = "MobileUser.GetOrganizationServer";

	public static final String HTTPS_ADDRESS_PREFIX = "https://";
	public static final String HTTP_ADDRESS_PREFIX = "http://";

	/**
	 * Read once at class load through the application context, so that context must exist before
	 * this class is first used.
	 */
	public final static String HTTP_PORT = SmartMsApplication.getContext().getResources().getString(R.string.default_http_port);
	public final static String HTTP_FALLBACK_PORT = SmartMsApplication.getContext().getResources().getString(R.string.fallback_http_port);

	public static final String HTTP_PUT_CONTACT_PICTURE = "/picture_upload";

	public static BasicHeader composeAuthorizationHeader(String phoneNumber, String password)
	{
		// The user is the number without "+", as in the SIP From header
		String authenticationInfo = phoneNumber.replace("+", "") + ":" + password;
		// NO_WRAP keeps line breaks out of the header value. Example: "a" and "b" give "Basic
		// YTpi".
		return new BasicHeader("Authorization", "Basic " + Base64.encodeToString(authenticationInfo.getBytes(), Base64.NO_WRAP));
	}

	/**
	 * 
	 * @return URL for upload attachment, null if SipConnection.LOCAL_FQDN is
	 *         empty or null
	 */
	public static String getRequestUploadAttachmentIdUrl()
	{

		if (StringUtil.isEmpty(SipConnection.LOCAL_FQDN))
		{
			return null;
		}
		else
		{
			StringBuffer bf = new StringBuffer();
			bf.append(HTTPS_ADDRESS_PREFIX).append(SipConnection.LOCAL_FQDN).append(HTTP_PORT).append(HTTP_GET_UPLOAD_ATTACHMENT_ID);

			return bf.toString();
		}
	}

	/**
	 * 
	 * @return URL for upload attachment, null if the stored current FQDN is
	 *         empty or null
	 */
	public static String getFallbackRequestUploadAttachmentIdUrl()
	{
		// Unlike the other builders, the host comes from the stored "current_fqdn" preference
		// rather than LOCAL_FQDN. It is paired with the fallback port.
		String fallbackFQdn = SmartMsPreference.getInstance(SmartMsApplication.getContext()).getString("current_fqdn", SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_CURRENT_FQDN);
		if (StringUtil.isEmpty(fallbackFQdn))
		{
			return null;
		}
		else
		{
			StringBuffer bf = new StringBuffer();
			bf.append(HTTPS_ADDRESS_PREFIX).append(fallbackFQdn).append(HTTP_FALLBACK_PORT).append(HTTP_GET_UPLOAD_ATTACHMENT_ID);

			return bf.toString();
		}
	}

	/**
	 * 
	 * @param attachmentId
	 * @return URL for attachment id, or null if SipConnection.LOCAL_FQDN is
	 *         empty or null
	 */
	public static String makeGetUploadedAttachmentSize(String attachmentId)
	{
		if (StringUtil.isEmpty(SipConnection.LOCAL_FQDN))
		{
			return null;
		}
		else
		{
			StringBuffer bf = new StringBuffer();
			bf.append(HTTPS_ADDRESS_PREFIX).append(SipConnection.LOCAL_FQDN).append(HTTP_PORT).append(HTTP_GET_UPLOAD_ATTACHMENT_SIZE).append(attachmentId);
			return bf.toString();
		}
	}

	/**
	 * 
	 * @param attachmentId
	 * @return https://{FQDN}{HTTP_PORT}/download/{attachmentId} , or null if
	 *         SipConnection.LOCAL_FQDN is empty or null
	 */
	public static String makeDownloadAttachment(String attachmentId)
	{
		if (StringUtil.isEmpty(SipConnection.LOCAL_FQDN))
		{
			return null;
		}
		else
		{
			StringBuffer bf = new StringBuffer();
			bf.append(HTTPS_ADDRESS_PREFIX).append(SipConnection.LOCAL_FQDN).append(HTTP_PORT).append(HTTP_GET_ATTACHMENT_DOWNLOAD).append(attachmentId);
			return bf.toString();
		}
	}

	/**
	 * 
	 * @param attachmentId
	 * @return URL for attachment id, or null if SipConnection.LOCAL_FQDN is
	 *         empty or null
	 */
	public static String makeFallbackGetUploadedAttachmentSize(String attachmentId)
	{
		// Differs from makeGetUploadedAttachmentSize only in the port. The host is still
		// LOCAL_FQDN.
		if (StringUtil.isEmpty(SipConnection.LOCAL_FQDN))
		{
			return null;
		}
		else
		{
			StringBuffer bf = new StringBuffer();
			bf.append(HTTPS_ADDRESS_PREFIX).append(SipConnection.LOCAL_FQDN).append(HTTP_FALLBACK_PORT).append(HTTP_GET_UPLOAD_ATTACHMENT_SIZE).append(attachmentId);
			return bf.toString();
		}
	}

	/**
	 * 
	 * @param msisdn
	 *            number
	 * @return https://{FQDN}{HTTP_PORT}/picture/{msisdn} , or null if
	 *         SipConnection.LOCAL_FQDN is empty or null
	 */
	public static String makeDownloadPicture(String msisdn)
	{
		if (StringUtil.isEmpty(SipConnection.LOCAL_FQDN))
		{
			return null;
		}
		else
		{
			StringBuffer bf = new StringBuffer();
			bf.append(HTTPS_ADDRESS_PREFIX).append(SipConnection.LOCAL_FQDN).append(HTTP_PORT).append(HTTP_GET_PICTURE_DOWNLOAD).append(msisdn);
			return bf.toString();
		}
	}

	/**
	 * 
	 * @param msisdn
	 *            number
	 * @return https://{FQDN}{HTTP_FALLBACK_PORT}/picture/{msisdn} , or null if
	 *         SipConnection.LOCAL_FQDN is empty or null
	 */
	public static String makeFallbackDownloadPicture(String msisdn)
	{
		if (StringUtil.isEmpty(SipConnection.LOCAL_FQDN))
		{
			return null;
		}
		else
		{
			StringBuffer bf = new StringBuffer();
			bf.append(HTTPS_ADDRESS_PREFIX).append(SipConnection.LOCAL_FQDN).append(HTTP_FALLBACK_PORT).append(HTTP_GET_PICTURE_DOWNLOAD).append(msisdn);
			return bf.toString();
		}
	}

	/**
	 * 
	 * @param attachmentId
	 * @return https://{FQDN}{HTTP_FALLBACK_PORT}/download/{attachmentId} , or null if
	 *         SipConnection.LOCAL_FQDN is empty or null
	 */
	public static String makeFallbackDownloadAttachment(String attachmentId)
	{
		if (StringUtil.isEmpty(SipConnection.LOCAL_FQDN))
		{
			return null;
		}
		else
		{
			StringBuffer bf = new StringBuffer();
			bf.append(HTTPS_ADDRESS_PREFIX).append(SipConnection.LOCAL_FQDN).append(HTTP_FALLBACK_PORT).append(HTTP_GET_ATTACHMENT_DOWNLOAD).append(attachmentId);
			return bf.toString();
		}
	}

	/**
	 * Create company logo download url
	 * 
	 * @param companyId
	 *            company id
	 * @return URL
	 */
	public static String makeDownloadLogo(String companyId)
	{
		// Returns null when LOCAL_FQDN is empty, like the other builders.
		if (StringUtil.isEmpty(SipConnection.LOCAL_FQDN))
		{
			return null;
		}
		else
		{
			StringBuffer bf = new StringBuffer();
			bf.append(HTTPS_ADDRESS_PREFIX).append(SipConnection.LOCAL_FQDN).append(HTTP_PORT).append(HTTP_GET_LOGO_DOWNLOAD).append(companyId);
			return bf.toString();
		}
	}

	/**
	 * Create fallback company logo download url
	 * 
	 * @param companyId
	 *            company id
	 * @return URL
	 */
	public static String makeFallbackDownloadLogo(String companyId)
	{
		if (StringUtil.isEmpty(SipConnection.LOCAL_FQDN))
		{
			return null;
		}
		else
		{
			StringBuffer bf = new StringBuffer();
			bf.append(HTTPS_ADDRESS_PREFIX).append(SipConnection.LOCAL_FQDN).append(HTTP_FALLBACK_PORT).append(HTTP_GET_LOGO_DOWNLOAD).append(companyId);
			return bf.toString();
		}
	}

	/**
	 * 
	 * @param attachmentId
	 * @return https://{FQDN}{HTTP_PORT}/upload/{attachmentId}
	 */
	public static String makeUploadAttachment(String attachmentId)
	{
		// Returns null when LOCAL_FQDN is empty.
		if (StringUtil.isEmpty(SipConnection.LOCAL_FQDN))
		{
			return null;
		}
		else
		{
			StringBuffer bf = new StringBuffer();
			bf.append(HTTPS_ADDRESS_PREFIX).append(SipConnection.LOCAL_FQDN).append(HTTP_PORT).append(HTTP_POST_ATTACHMENT_UPLOAD).append(attachmentId);

			return bf.toString();
		}
	}

	/**
	 * Get the server URL of upload picture for contact
	 */
	public static String getUploadContactPictureUrl()
	{
		if (StringUtil.isEmpty(SipConnection.LOCAL_FQDN))
		{
			return null;
		}
		else
		{
			StringBuffer bf = new StringBuffer();
			bf.append(HTTPS_ADDRESS_PREFIX).append(SipConnection.LOCAL_FQDN).append(HTTP_PORT).append(HTTP_PUT_CONTACT_PICTURE);

			return bf.toString();
		}
	}

	public static String getFallbackUploadContactPictureUrl()
	{
		// Differs from getUploadContactPictureUrl only in using HTTP_FALLBACK_PORT.
		if (StringUtil.isEmpty(SipConnection.LOCAL_FQDN))
		{
			return null;
		}
		else
		{
			StringBuffer bf = new StringBuffer();
			bf.append(HTTPS_ADDRESS_PREFIX).append(SipConnection.LOCAL_FQDN).append(HTTP_FALLBACK_PORT).append(HTTP_PUT_CONTACT_PICTURE);

			return bf.toString();
		}
	}

	/**
	 * 
	 * @param attachmentId
	 * @return https://{FQDN}{HTTP_FALLBACK_PORT}/upload/{attachmentId}
	 */
	public static String makeFallbackUploadAttachment(String attachmentId)
	{
		if (StringUtil.isEmpty(SipConnection.LOCAL_FQDN))
		{
			return null;
		}
		else
		{
			StringBuffer bf = new StringBuffer();
			bf.append(HTTPS_ADDRESS_PREFIX).append(SipConnection.LOCAL_FQDN).append(HTTP_FALLBACK_PORT).append(HTTP_POST_ATTACHMENT_UPLOAD).append(attachmentId);

			return bf.toString();
		}
	}
}
