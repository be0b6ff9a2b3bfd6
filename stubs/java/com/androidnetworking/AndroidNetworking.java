// Stand-in for Fast Android Networking, which no registry serves: the entry point of a POST
// request, written from this program's calls. OkHttp does the work.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {
    /** Starts a POST request to the given address. */
    public static ANRequest.j b(String url) {
        return new ANRequest.j(url);
    }
}
