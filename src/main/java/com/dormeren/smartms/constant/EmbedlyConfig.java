package com.dormeren.smartms.constant;

/**
 * Groups the Embedly request parameter names, request values, endpoints and response field names.
 * Each string is sent or matched exactly as written, so its spelling must not change.
 */
public class EmbedlyConfig {

	/**
	 * Embedly constants
	 */
	public static interface EmbedlyParamKey {
		// Embedly request key value for API key
		public static final String KEY = "key";

		// Embedly request key value for URL
		public static final String URL = "url";

		// Embedly request key value for response format
		public static final String FORMAT = "format";

	}

	public static interface EmbedlyParamValue {
		// Embedly request value JSON format
		public static final String FORMAT_JSON = "json";

	}

	/**
	 * ERROR_CODE is 404, the same number as ErrorCode.NETWORK_HTTP_NOT_FOUND. The two are separate
	 * constants, so editing one does not change the other.
	 */
	public static interface EmbedlyResponseValue {
		// Embedly response value of error code
		public static final int ERROR_CODE = 404;

	}

	public static interface EmbedlyUrl {

		// Embedly base URL ( generic URL )
		public static final String EMBEDLY_BASE_URL = "http://api.embed.ly/1/extract";

		// Embedly SSL display URL
		public static final String EMBEDLY_SSL_DISPLAY_URL = "https://i.embed.ly/1/display/resize";

	}

	/**
	 * EmbedlyTag.URL and EmbedlyParamKey.URL both hold "url". One names a field read from a
	 * response, the other a parameter sent in a request.
	 */
	public static interface EmbedlyTag {
		// Tag to retrieve provider_url from embedly response
		public static final String PROVIDER_URL = "provider_url";

		// Tag to retrieve description from embedly response
		public static final String DESCRIPTION = "description";

		// Tag to retrieve url from embedly response
		public static final String URL = "url";

		// Tag to retrieve thumbnail_url from embedly response
		public static final String THUMBNAIL_URL = "thumbnail_url";

		// Tag to retrieve title from embedly response
		public static final String TITLE = "title";

		// Tag to retrieve error_code from embedly response
		public static final String ERROR_CODE = "error_code";

		// Tag to retrieve images from embedly response
		public static final String IMAGES = "images";

		// Tag to retrieve media from embedly response
		public static final String MEDIA = "media";

	}

}
