// Stand-in for Firebase Dynamic Links' DynamicLink (firebase-dynamic-links): the builder puts the
// link and its parameters into a long link, as query parameters, and shortens it.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DynamicLink {
    private DynamicLink() {
    }

    public static final class Builder {
        private final FirebaseDynamicLinks links;
        private final Map<String, String> query = new LinkedHashMap<>();
        private String domainUriPrefix;

        Builder(FirebaseDynamicLinks links) {
            this.links = links;
        }

        public Builder setLink(Uri link) {
            query.put("link", link.toString());
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            query.putAll(parameters.query);
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            query.putAll(parameters.query);
            return this;
        }

        public Builder setItunesConnectAnalyticsParameters(ItunesConnectAnalyticsParameters parameters) {
            query.putAll(parameters.query);
            return this;
        }

        /**
         * The suffix argument is ignored in this stub. The short link is always the prefix plus
         * eight hex digits from a SHA-256 of the long link, made by FirebaseDynamicLinks.shorten.
         * Firebase instead picks a short or unguessable path from the suffix and makes the link
         * through its service. Here the returned Task is already complete.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            Uri.Builder longLink = Uri.parse(domainUriPrefix + "/").buildUpon();
            for (Map.Entry<String, String> e : query.entrySet()) longLink.appendQueryParameter(e.getKey(), e.getValue());
            return Tasks.forResult(links.shorten(domainUriPrefix, longLink.build()));
        }
    }

    public static final class AndroidParameters {
        final Map<String, String> query = new LinkedHashMap<>();

        public static final class Builder {
            private final AndroidParameters parameters = new AndroidParameters();

            public Builder(String packageName) {
                parameters.query.put("apn", packageName);
            }

            public AndroidParameters build() {
                return parameters;
            }
        }
    }

    public static final class IosParameters {
        final Map<String, String> query = new LinkedHashMap<>();

        public static final class Builder {
            private final IosParameters parameters = new IosParameters();

            public Builder(String bundleId) {
                parameters.query.put("ibi", bundleId);
            }

            public Builder setAppStoreId(String appStoreId) {
                parameters.query.put("isi", appStoreId);
                return this;
            }

            public IosParameters build() {
                return parameters;
            }
        }
    }

    public static final class ItunesConnectAnalyticsParameters {
        final Map<String, String> query = new LinkedHashMap<>();

        public static final class Builder {
            private final ItunesConnectAnalyticsParameters parameters = new ItunesConnectAnalyticsParameters();

            public Builder setProviderToken(String token) {
                parameters.query.put("pt", token);
                return this;
            }

            public Builder setCampaignToken(String token) {
                parameters.query.put("ct", token);
                return this;
            }

            public Builder setAffiliateToken(String token) {
                parameters.query.put("at", token);
                return this;
            }

            public ItunesConnectAnalyticsParameters build() {
                return parameters;
            }
        }
    }
}
