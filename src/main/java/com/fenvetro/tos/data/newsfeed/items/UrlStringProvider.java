/*
 * Lets any item supply its URL as a plain string.
 */
package com.fenvetro.tos.data.newsfeed.items;

public interface UrlStringProvider {
    String getUrl();
}
