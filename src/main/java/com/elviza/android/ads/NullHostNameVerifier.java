/*
 * Returns the platform default hostname verifier's result for each host, logging approved hosts
 * under the RestUtilImpl tag.
 */
package com.elviza.android.ads;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class NullHostNameVerifier implements HostnameVerifier {
    public NullHostNameVerifier() {
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // delegate to the platform verifier instead of accepting every host
        boolean verified = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        // Only accepted hosts are logged; rejections return false without logging.
        if (verified) {
            ChocolateLogger.i("RestUtilImpl", "Approving certificate for " + hostname);
        }
        return verified;
    }
}
