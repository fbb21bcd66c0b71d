// Stand-in for the Adblock Plus engine of libadblockplus-android (org.adblockplus.libadblockplus.android.AdblockEngine),
// which no registry serves. It keeps the subscribed filter lists in memory and matches request
// URLs against their blocking and exception (@@) rules: plain patterns, "*" wildcards, "^"
// separators, "|" and "||" anchors, /regex/ rules and the options $third-party, $~third-party,
// $domain= and $match-case. Element hiding rules (## and #@#) are skipped. Subscriptions that
// were preloaded are taken from the preloaded text; any other URL is downloaded once.
package org.adblockplus.libadblockplus.android;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class AdblockEngine {
    public static final String ACCEPTABLE_ADS_URL = "https://easylist-downloads.adblockplus.org/exceptionrules.txt";

    private final Map<String, String> preloaded;
    private final Map<String, List<Filter>> subscriptions = new LinkedHashMap<>();
    private volatile boolean acceptableAdsEnabled = true;
    private volatile boolean enabled = true;
    private volatile boolean disposed = false;

    public AdblockEngine(Map<String, String> preloadedLists, Set<String> initialSubscriptions) {
        this.preloaded = preloadedLists;
        if (initialSubscriptions != null) {
            setSubscriptions(initialSubscriptions);
        }
    }

    /** Replaces the subscribed lists with the given URLs. */
    public synchronized void setSubscriptions(Set<String> urls) {
        Map<String, List<Filter>> next = new LinkedHashMap<>();
        for (String url : urls) {
            List<Filter> filters = subscriptions.get(url);
            if (filters == null) {
                String text = preloaded.get(url);
                if (text == null) {
                    // The list is fetched once, synchronously and under the engine lock. A failed
                    // fetch gives an empty list that stays cached for this URL, while Adblock Plus
                    // keeps subscriptions updated and retries failed downloads.
                    text = download(url);
                }
                filters = parse(text);
            }
            next.put(url, filters);
        }
        subscriptions.clear();
        subscriptions.putAll(next);
    }

    public synchronized void setAcceptableAdsEnabled(boolean enabled) {
        this.acceptableAdsEnabled = enabled;
        // Enabling adds the acceptable-ads list only when its text was preloaded, with no
        // download. Disabling keeps the list but skips it in matches, whereas Adblock Plus adds or
        // removes that subscription itself.
        if (enabled && !subscriptions.containsKey(ACCEPTABLE_ADS_URL) && preloaded.containsKey(ACCEPTABLE_ADS_URL)) {
            subscriptions.put(ACCEPTABLE_ADS_URL, parse(preloaded.get(ACCEPTABLE_ADS_URL)));
        }
    }

    public boolean isAcceptableAdsEnabled() {
        return acceptableAdsEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled && !disposed;
    }

    /**
     * True when a blocking filter matches the request and no exception filter does.
     *
     * @param url         the requested URL
     * @param documentUrl the page that makes the request (decides third-party and $domain=), or null
     */
    public synchronized boolean matches(String url, String documentUrl) {
        if (!isEnabled() || url == null) {
            return false;
        }
        String docHost = host(documentUrl);
        boolean thirdParty = docHost != null && !sameSite(host(url), docHost);
        boolean blocked = false;
        for (Map.Entry<String, List<Filter>> entry : subscriptions.entrySet()) {
            boolean acceptableList = ACCEPTABLE_ADS_URL.equals(entry.getKey());
            if (acceptableList && !acceptableAdsEnabled) {
                continue;
            }
            for (Filter f : entry.getValue()) {
                if (f.applies(url, docHost, thirdParty)) {
                    if (f.exception) {
                        return false;
                    }
                    blocked = true;
                }
            }
        }
        return blocked;
    }

    public void dispose() {
        disposed = true;
        synchronized (this) {
            subscriptions.clear();
        }
    }

    static String download(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != 200) {
                return "";
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static List<Filter> parse(String text) {
        List<Filter> list = new ArrayList<>();
        if (text == null) {
            return list;
        }
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("!") || line.startsWith("[")
                    || line.contains("##") || line.contains("#@#") || line.contains("#?#")) {
                continue;
            }
            Filter f = Filter.parse(line);
            if (f != null) {
                list.add(f);
            }
        }
        return list;
    }

    static String host(String url) {
        if (url == null) {
            return null;
        }
        try {
            String h = new URL(url).getHost();
            return h == null || h.isEmpty() ? null : h.toLowerCase(Locale.US);
        } catch (Exception e) {
            return null;
        }
    }

    static boolean sameSite(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b) || a.endsWith("." + b) || b.endsWith("." + a);
    }

    static final class Filter {
        boolean exception;
        Pattern pattern;
        Boolean thirdParty;
        List<String> includeDomains = new ArrayList<>();
        List<String> excludeDomains = new ArrayList<>();

        static Filter parse(String line) {
            Filter f = new Filter();
            if (line.startsWith("@@")) {
                f.exception = true;
                line = line.substring(2);
            }
            boolean matchCase = false;
            int dollar = line.lastIndexOf('$');
            if (dollar >= 0 && !(line.startsWith("/") && line.endsWith("/"))) {
                String options = line.substring(dollar + 1);
                line = line.substring(0, dollar);
                // Options other than these, such as content types like script or image, are
                // dropped, so the filter then applies to every request. Adblock Plus limits such a
                // filter to those types.
                for (String opt : options.split(",")) {
                    opt = opt.trim();
                    if (opt.equals("third-party")) {
                        f.thirdParty = Boolean.TRUE;
                    } else if (opt.equals("~third-party")) {
                        f.thirdParty = Boolean.FALSE;
                    } else if (opt.equals("match-case")) {
                        matchCase = true;
                    } else if (opt.startsWith("domain=")) {
                        for (String d : opt.substring(7).split("\\|")) {
                            if (d.startsWith("~")) {
                                f.excludeDomains.add(d.substring(1).toLowerCase(Locale.US));
                            } else if (!d.isEmpty()) {
                                f.includeDomains.add(d.toLowerCase(Locale.US));
                            }
                        }
                    }
                }
            }
            String regex;
            if (line.length() > 2 && line.startsWith("/") && line.endsWith("/")) {
                regex = line.substring(1, line.length() - 1);
            } else {
                // A filter whose pattern is empty once its options are removed, such as one that
                // only names a domain, is dropped here. Adblock Plus would match every request
                // that its options allow.
                if (line.isEmpty() || line.equals("*")) {
                    return null;
                }
                regex = toRegex(line);
            }
            try {
                f.pattern = matchCase ? Pattern.compile(regex) : Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            } catch (Exception e) {
                return null;
            }
            return f;
        }

        static String toRegex(String p) {
            StringBuilder sb = new StringBuilder();
            int i = 0;
            int end = p.length();
            boolean endAnchor = false;
            if (p.startsWith("||")) {
                sb.append("^[a-z][a-z0-9+.-]*://([^/?#]*\\.)?");
                i = 2;
            } else if (p.startsWith("|")) {
                sb.append("^");
                i = 1;
            }
            if (end > i && p.charAt(end - 1) == '|') {
                endAnchor = true;
                end--;
            }
            for (; i < end; i++) {
                char c = p.charAt(i);
                if (c == '*') {
                    sb.append(".*");
                } else if (c == '^') {
                    sb.append("(?:[^\\w\\-.%]|$)");
                } else if ("\\.+?()[]{}$|".indexOf(c) >= 0) {
                    sb.append('\\').append(c);
                } else {
                    sb.append(c);
                }
            }
            if (endAnchor) {
                sb.append("$");
            }
            return sb.toString();
        }

        boolean applies(String url, String docHost, boolean isThirdParty) {
            if (thirdParty != null && thirdParty != isThirdParty) {
                return false;
            }
            if (!includeDomains.isEmpty() || !excludeDomains.isEmpty()) {
                if (docHost == null) {
                    if (!includeDomains.isEmpty()) {
                        return false;
                    }
                } else {
                    for (String d : excludeDomains) {
                        if (docHost.equals(d) || docHost.endsWith("." + d)) {
                            return false;
                        }
                    }
                    if (!includeDomains.isEmpty()) {
                        boolean any = false;
                        for (String d : includeDomains) {
                            if (docHost.equals(d) || docHost.endsWith("." + d)) {
                                any = true;
                                break;
                            }
                        }
                        if (!any) {
                            return false;
                        }
                    }
                }
            }
            return pattern.matcher(url).find();
        }
    }
}
