/* Stand-in for the OkGo library's GET request (not served by the registries here). */
package com.lzy.okgo.request;

/**
 * A GET request for a URL whose answer becomes a T (for downloads, a File).
 */
public class GetRequest<T> {
    private final String url;

    public GetRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
