// Stand-in for firebase-dynamic-links (com.google.firebase.dynamiclinks), which no registry here
// serves: builds a long dynamic link from its parameters: <domainUriPrefix>/?link=<link>&apn=...&amv=...
// &ibi=...&isi=...&imv=...&utm_source=...&utm_medium=...&utm_campaign=...&st=...&sd=...&si=...&pt=...
// (parameters not set are left out). With no link service behind it nothing is shortened: the
// "short" link is the long link, whatever the suffix, and its preview link adds d=1.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DynamicLink {

    /**
     * Parameters here are plain classes with public fields, where Firebase builds each of them
     * through its own nested Builder class.
     */
    public static final class AndroidParameters {
        public String packageName;
        public int minimumVersion;
    }

    public static final class IosParameters {
        public final String bundleId;
        public String appStoreId;
        public String minimumVersion;

        public IosParameters(String bundleId) {
            this.bundleId = bundleId;
        }
    }

    public static final class GoogleAnalyticsParameters {
        public String source;
        public String medium;
        public String campaign;
    }

    public static final class SocialMetaTagParameters {
        public String title;
        public String description;
        public Uri imageUrl;
    }

    public static final class ItunesConnectAnalyticsParameters {
        public String providerToken;
    }

    public static final class Builder {
        private Uri link;
        private String domainUriPrefix;
        private final Map<String, String> parameters = new LinkedHashMap<>();

        public Uri getLink() {
            return link;
        }

        /**
         * This and the other set methods of this builder return nothing, where Firebase's Builder
         * setters return the builder so that calls can be chained.
         */
        public void setLink(Uri link) {
            this.link = link;
        }

        public String getDomainUriPrefix() {
            return domainUriPrefix;
        }

        public void setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
        }

        public void setAndroidParameters(AndroidParameters p) {
            parameters.put("apn", p.packageName);
            parameters.put("amv", p.minimumVersion == 0 ? null : Integer.toString(p.minimumVersion));
        }

        public void setIosParameters(IosParameters p) {
            parameters.put("ibi", p.bundleId);
            parameters.put("isi", p.appStoreId);
            parameters.put("imv", p.minimumVersion);
        }

        public void setGoogleAnalyticsParameters(GoogleAnalyticsParameters p) {
            parameters.put("utm_source", p.source);
            parameters.put("utm_medium", p.medium);
            parameters.put("utm_campaign", p.campaign);
        }

        public void setSocialMetaTagParameters(SocialMetaTagParameters p) {
            parameters.put("st", p.title);
            parameters.put("sd", p.description);
            parameters.put("si", p.imageUrl == null ? null : p.imageUrl.toString());
        }

        public void setItunesConnectAnalyticsParameters(ItunesConnectAnalyticsParameters p) {
            parameters.put("pt", p.providerToken);
        }

        /**
         * The task comes back already complete, where Firebase's task completes only once its link
         * server replies.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            if (link == null || domainUriPrefix == null) {
                return Tasks.forException(new IllegalArgumentException("link and domainUriPrefix must be set"));
            }
            String prefix = domainUriPrefix.endsWith("/") ? domainUriPrefix : domainUriPrefix + "/";
            Uri.Builder longLink = Uri.parse(prefix).buildUpon().appendQueryParameter("link", link.toString());
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                if (parameter.getValue() != null) {
                    longLink.appendQueryParameter(parameter.getKey(), parameter.getValue());
                }
            }
            final Uri shortLink = longLink.build();
            final Uri previewLink = shortLink.buildUpon().appendQueryParameter("d", "1").build();
            return Tasks.forResult(new ShortDynamicLink() {
                @Override
                public Uri getShortLink() {
                    return shortLink;
                }

                @Override
                public Uri getPreviewLink() {
                    return previewLink;
                }
            });
        }
    }
}
