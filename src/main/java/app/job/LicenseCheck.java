/*
 * Sends the license key and the application version to a license server as query parameters and
 * turns the reply body into a License. The body is validated only when the HTTP status is below
 * 400. Exceptions propagate out of the task unchanged rather than being wrapped.
 */
package app.job;

import app.model.License;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.concurrent.Task;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Check if license is valid
 * */
public abstract class LicenseCheck extends BaseHttpService<License> {

    /**
     * The endpoint can be overridden with the app.license.url system property.
     */
    private static final String LICENSE_URL = System.getProperty("app.license.url", "https://www.product-site.example/license.php");
    /**
     * Only the connect timeout is set on the request config.
     */
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final String licenseKey;
    private final String version;

    protected LicenseCheck(String licenseKey, String version) {
        this.licenseKey = licenseKey;
        this.version = version;
    }

    @Override
    public String getName() {
        return "Checking the license";
    }

    @Override
    protected Task<License> createTask() {
        return new Task<License>() {
            protected License fetchLicense() throws IOException, URISyntaxException {
                RequestConfig config = RequestConfig.custom()
                        .setConnectTimeout(CONNECT_TIMEOUT_MS).build();
                try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build()) {
                    // Key and version go as parameters k and v, and URIBuilder encodes them.
                    URI uri = new URIBuilder(LICENSE_URL)
                            .setParameter("k", licenseKey)
                            .setParameter("v", version)
                            .build();
                    CloseableHttpResponse response = client.execute(createRequest(uri));
                    try {
                        // The License is built from the body whatever the status, so an error
                        // reply yields a License that was never validated.
                        License license = new License(EntityUtils.toString(response.getEntity(), "UTF-8"));
                        if (response.getStatusLine().getStatusCode() < 400)
                            license.validate();
                        return license;
                    } finally {
                        // Closing the response releases its connection before the client itself is
                        // closed.
                        if (response != null) response.close();
                    }
                }
            }

            @Override
            protected License call() throws Exception {
                return fetchLicense();
            }
        };
    }
}
