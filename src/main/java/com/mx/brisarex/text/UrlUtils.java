package com.mx.brisarex.text;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {

	private static final String EMPTY = "";

	private static char[] HEX_DIGITS = new char[] { '0', '1', '2', '3', '4',
			'5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static final Pattern URL_PATTERN = Pattern.compile(
			"(?i)((?:http|https|file|mx):\\/\\/|(?:inline|data|about|javascript):)(.*)");

	public static final Pattern PHONE_PATTERN = Pattern
			.compile("^(?:\\(?[0\\+]?\\d{1,3}\\)?)[\\s-]?(?:0|\\d{1,4})[\\s-]?(?:(?:13\\d{9})|(?:\\d{7,8}))$" // 可带国家代码和区号的号码，含13开头的手机号
					+ "|^(?:\\(?[0\\+]\\d{2,3}\\)?)[\\s-]?(?:(?:\\(0{1,3}\\))?[0\\d]{1,4})[\\s-](?:[\\d]{7,8}|[\\d]{3,4}[\\s-][\\d]{3,4})$" // 带国家代码和区号的固定电话
				+ "|^(?:(?:\\(0{1,3}\\))?[0\\d]{1,4})[\\s-](?:[\\d]{7,8}|[\\d]{3,4}[\\s-][\\d]{3,4})$" // 不带国家代码的固定电话
				+ "|^(?:[\\d]{7,8}|[\\d]{3,4}[\\s-][\\d]{3,4})$"); // 不带区号的固定电话

	public static final Pattern WEB_PATTERN = android.util.Patterns.WEB_URL;

	public static boolean isEmail(CharSequence email) {
		if (TextUtils.isEmpty(email)) {
			return false;
		}
		return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean isMxUrl(CharSequence value) {
		return !TextUtils.isEmpty(value)
				&& value.toString().startsWith("mx://");
	}

	public static boolean isWebUrl(CharSequence value) {
		if (TextUtils.isEmpty(value)) {
			return false;
		}

		boolean success = WEB_PATTERN.matcher(value).matches();
		if (success) {
			return true;
		}

		// Concatenating with EMPTY turns the CharSequence into a String.
		String url = EMPTY + value;
		boolean isUrl = false;
		if (!URLUtil.isNetworkUrl(url)) {
			try {
				new URL(url);
				isUrl = true;
			} catch (Exception e) {
				// not a valid URL
			}
		}

		if (isMxUrl(value)) {
			isUrl = true;
		}
		return isUrl;
	}

	public static boolean isPhoneNumber(CharSequence value) {
		if (TextUtils.isEmpty(value)) {
			return false;
		}
		return android.util.Patterns.PHONE.matcher(value).matches();
	}

	public static boolean hasPort(CharSequence value) {
		boolean result = false;
		if (!TextUtils.isEmpty(value)) {
			String url = EMPTY + value;
			if (!UrlUtils.isHttpUrl(url)) {
				url = "http://" + url;
			}
			Uri uri = Uri.parse(url);
			try {
				int port = uri.getPort();
				result = port != -1;
			} catch (NumberFormatException e) {
				// invalid port
			}
		}
		return result;
	}

	public static boolean isHttpUrl(CharSequence url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		// Any text starting with "http" passes, including "https" and "httpfoo".
		return (EMPTY + url).startsWith("http");
	}

	public static final String toOrigin(String url) {
		if (WEB_PATTERN.matcher(url).matches()) {
			Uri uri = Uri.parse(url);
			if (TextUtils.isEmpty(uri.getHost())) {
				uri = Uri.parse("http://" + url);
			}
			StringBuilder sb = new StringBuilder();
			String scheme = uri.getScheme();
			if (!TextUtils.isEmpty(scheme)) {
				sb.append(scheme);
			} else {
				sb.append("http");
			}
			sb.append("://").append(uri.getHost());
			int port = uri.getPort();
			if (port != -1) {
				sb.append(':').append(port);
			}
			sb.append('/');
			url = sb.toString();
		}
		return url;
	}

	public static String getHost(String url) {
		if (TextUtils.isEmpty(url)) {
			return EMPTY;
		}
		// host is null when toOrigin returns the input unchanged and that input has no authority.
		Uri uri = Uri.parse(toOrigin(url));
		String host = uri.getHost();
		return host;
	}

	public static boolean isPositiveInteger(String value) {
		// The anchors make find() act as a whole match, so "0" and "012" fail.
		Pattern pattern = Pattern.compile("^[1-9]\\d*$"); // 正整数
		return pattern.matcher(value).find();
	}

	public static boolean isNumeric(CharSequence str) {
		if (TextUtils.isEmpty(str)) {
			return false;
		}
		return TextUtils.isDigitsOnly(str);
	}

	@Deprecated
	public static boolean isBlank(String string) {
		if (string == null || string.trim().length() == 0) {
			return true;
		}
		return false;
	}

	public static String escapeQuotes(String sql) {
		if (sql == null || sql.indexOf("'") < 0) {
			return sql;
		}
		// Doubles each quote as SQL string literals need: "it's" becomes "it''s".
		return sql.replaceAll("'", "''");
	}

	/**
	 * 转义URL中的方括号和花括号；问号之前的空格转为%20，查询部分的空格转为+
	 */
	public static String encodeUrl(final String url) {
		String result = url;
		if (url != null) {
			String s = url.replace("[", "%5B");
			s = s.replace("]", "%5D");
			s = s.replace("{", "%7B");
			s = s.replace("}", "%7D");
			final int question = s.indexOf('?');
			// Example: "a b?c d" becomes "a%20b?c+d"; with no '?', every space becomes %20.
			if (question > 0 && question < s.length()) {
				final String path = s.substring(0, question).replace(" ",
						"%20");
				final String query = s.substring(question).replace(' ', '+');
				result = path + query;
			} else if (question < 0) {
				result = s.replace(" ", "%20");
			}
		}
		return result;
	}

	public static boolean isAlphanumeric(String src) {
		if (null == src) {
			return false;
		}
		String regex = "^[a-zA-Z0-9]+$";
		return src.matches(regex);
	}

	public static String getAuthority(String uri) {
		if (!isUrlWithScheme(uri)) {
			uri = "http://" + uri;
		}
		String authority = Uri.parse(uri).getAuthority();

		if (!TextUtils.isEmpty(authority)) {
			// 统一转为小写
			authority = authority.toLowerCase();
		} else {
			// 填一个默认的
			authority = EMPTY;
		}

		return authority;
	}

	public static boolean isUrlWithScheme(String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		Pattern p = URL_PATTERN;
		Matcher m = p.matcher(url);
		if (m.matches()) {
			return true;
		}
		return false;
	}

	public static String addHttpScheme(String url) {
		if (!url.startsWith("file:") && !url.startsWith("mx:")) {
			boolean isWebUrl = UrlUtils.isWebUrl(url);
			if (isWebUrl) {
				Uri uri = Uri.parse(url);
				boolean hasPort = UrlUtils.isHttpUrl(url)
						|| !UrlUtils.hasPort(url);
				if (!hasPort || UrlUtils.isPhoneNumber(uri.getScheme())
						|| TextUtils.isEmpty(uri.getScheme())) {
					url = "http://" + url;
				}
			}
		}
		return url;
	}

	public static String extractUrl(String str) {
		String url = null;
		try {
			int start = str.indexOf("http");
			if (start >= 0) {
				url = str.substring(start);
			} else {
				url = str;
			}
			String regex = "((http|ftp|https):\\/\\/)?[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])?";
			Pattern patt = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			Matcher matcher = patt.matcher(url);
			// When nothing matches, group() throws IllegalStateException, which the catch turns
			// into a null result, as it does for null input.
			matcher.find();
			url = matcher.group();
		} catch (Exception e) {
			e.printStackTrace();
			url = null;
		}
		return url;
	}

}
