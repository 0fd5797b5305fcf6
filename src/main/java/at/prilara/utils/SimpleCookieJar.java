/*
 * Keeps cookies in memory in two stores. One holds cookies from responses or added as Cookie
 * objects; these are matched against each request URL and dropped once expired. The other holds
 * raw cookie strings keyed by name that are sent with every request. Storing a cookie in either
 * store removes that name from the other.
 */
package at.prilara.utils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic CookieJar implementation.
 */
public class SimpleCookieJar implements CookieJar {
    private static final Logger log = LoggerFactory.getLogger(SimpleCookieJar.class);
    /**
     * Cookies matched per URL; entries are removed when they expire or are replaced.
     */
    private final List<Cookie> cookieList = new ArrayList<>();
    /**
     * Raw cookie strings keyed by the text before the first '=', sent with every request.
     */
    private final Map<String, String> addAlwaysMap = new HashMap<>();

    @Override
    public void saveFromResponse(@NonNull HttpUrl url, @NonNull List<Cookie> cookies) {
        log.debug("store for {}: {}", url, cookies);
        for (Cookie it : cookies) {
            // A cookie replaces any stored cookie with the same name, domain and path.
            for (int i = this.cookieList.size() - 1; i >= 0; i--) {
                // Iterating from the end lets entries be removed without skipping the one that
                // moves into the freed index.
                Cookie old = this.cookieList.get(i);
                if (old.name().equals(it.name()) && old.domain().equals(it.domain())
                        && old.path().equals(it.path())) {
                    this.cookieList.remove(i);
                }
            }
            this.cookieList.add(it);
            // A response cookie takes over from a fixed cookie of the same name, so the fixed one
            // stops being sent.
            this.addAlwaysMap.remove(it.name());
        }
    }

    @NonNull
    @Override
    public List<Cookie> loadForRequest(@NonNull HttpUrl url) {
        List<Cookie> toRemove = new ArrayList<>();
        List<Cookie> toReturn = new ArrayList<>();

        for (Cookie it : cookieList) {
            // Expired cookies are collected and removed after the loop, because removing while
            // iterating would throw ConcurrentModificationException.
            if (it.expiresAt() < System.currentTimeMillis()) {
                toRemove.add(it);
                continue;
            }
            if (it.matches(url)) {
                toReturn.add(it);
            }

        }
        for (Cookie it : toRemove) {
            this.cookieList.remove(it);
        }
        for (Map.Entry<String, String> it : addAlwaysMap.entrySet()) {
            // Fixed cookies are parsed again against each request URL, so they are sent to every
            // host requested; one that does not parse for the URL is left out.
            Cookie parsed = Cookie.parse(url, it.getValue());
            if (parsed != null) {
                toReturn.add(parsed);
            }
        }
        log.debug("load for {}: {}", url, toReturn);
        return toReturn;
    }

    public void addCookie(String cookie) {
        log.debug("addCookie: for every request: {}", cookie);
        // The name is the text before the first '=', so "sid=abc; Path=/" gives "sid" and a string
        // without '=' becomes its own name.
        String name = cookie.split("=")[0];
        this.addAlwaysMap.put(name, cookie);
        List<Cookie> toRemove = new ArrayList<>();
        for (Cookie it : cookieList) {
            if (name != null) {
                // Stored cookies are matched here ignoring case, while the map key and the removal
                // in saveFromResponse use the exact name.
                if (name.equalsIgnoreCase(it.name())) {
                    toRemove.add(it);
                }
            }

        }
        for (Cookie it : toRemove) {
            this.cookieList.remove(it);
        }
    }

    public void addCookie(Cookie cookie){
        log.debug("addCookie: {}", cookie);
        // Unlike saveFromResponse, this does not replace a stored cookie with the same name,
        // domain and path, so both can be sent.
        this.cookieList.add(cookie);
        this.addAlwaysMap.remove(cookie.name());
    }
}
