/* Stand-in for the download library's request builder (OkGo's get(url)); not served here. */
package k7;

import com.lzy.okgo.request.GetRequest;

import java.io.File;

public class RequestFactory {

    public static GetRequest<File> createRequest(String url) {
        return new GetRequest<>(url);
    }
}
