/*
 * Normalizes a user-entered environment address to scheme, host and at most one path segment,
 * defaulting to https and /suite, and throws URISyntaxException when no host is found.
 */
package com.torneno.connectedenvironments.request;

import java.net.URISyntaxException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;

public final class UrlFormatter {
    private UrlFormatter() { }

    public static String format(String url) throws URISyntaxException {
        // Null or blank input is rejected; defaultString turns null into an empty string for the
        // exception's input.
        if (StringUtils.isBlank(url)) {
            throw new URISyntaxException(StringUtils.defaultString(url), "Target host is not specified");
        }
        String newUrl = url.trim();
        if (!newUrl.contains("://")) {
            newUrl = "https://" + newUrl;
        }
        final URIBuilder builder = new URIBuilder(newUrl);
        if (builder.getHost() == null){
            throw new URISyntaxException(url, "Target host is not specified");
        }
        String path = builder.getPath();
        if (StringUtils.isBlank(path) || "/".equals(path)) {
            builder.setPath("/suite");
        } else {
            String[] split = path.split("/");
            // the leading slash yields an empty first element, so the first path segment is at index 1
            builder.setPath("/" + split[1]);
        }
        return builder.toString();
    }
}
