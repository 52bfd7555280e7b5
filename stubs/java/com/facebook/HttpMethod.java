// Stand-in for the Facebook SDK's HTTP method type (the real SDK is not served by any registry).
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
