/*
 * Sends a Request over Apache HttpClient and returns the Response the request itself creates.
 * execute checks the request and its address, then hands GetImageRequest to httpGetImage, which
 * follows redirects step by step, and other requests to httpGet or httpPost by HTTP action. Each
 * path uses the request's own client, or this manager's client when that is null, unzips gzip
 * bodies, and passes the body stream to setResponse before the entity is consumed. Negative codes
 * mark local failures; any reply that arrives gets the success status text with its real HTTP
 * code, which callers such as AsyncRequestExecutor must check.
 */
package com.nativex.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HTTPServiceManager implements IHTTPServiceManager
{
    public static final String USER_AGENT_HEADER = "User-Agent";
    public static final String LOCATION_HEADER = "location";
    public static final String RTSP_PROTOCOL = "rtsp";
    public static final int RTSP_PORT = 554;    // default

    /**
     * Default client for requests whose getHttpClient returns null; release shuts it down,
     * including one passed to the second constructor.
     */
    private HttpClient client = null;

    public HTTPServiceManager()
    {
        client = new DefaultHttpClient();
    }

    public HTTPServiceManager(HttpClient client)
    {
        this.client = client;
    }

    /**
     * Sends a HEAD with redirects turned off, so the reply's own Location header is read rather
     * than its final target, and returns null when the header is absent. A relative Location of
     * img.png given by .../a/b becomes .../a/img.png.
     */
    private String getRedirectLocation(String uri, HttpClient client) throws IOException
    {
        HttpResponse response = null;
        String location = null;
        HttpHead httpHead = new HttpHead(uri);
        HttpClientParams.setRedirecting(httpHead.getParams(), false);// Don't follow redirects
        response = client.execute(httpHead);
        Header locationHeader = response.getFirstHeader(LOCATION_HEADER);
        if (locationHeader != null)
        {
            // A relative location is taken from the address that gave it.
            location = URI.create(uri).resolve(locationHeader.getValue()).toString();
        }
        return location;
    }

    public Response execute(Request request) throws ClientProtocolException, IOException
    {
        Response response;
        if (request == null)
        {
            response = new Response(-10, StringConstants.HTTPSERVICEMANAGER_STATUS_REQUEST_NULL, null);
        }
        else
        {
            // Created here so the error codes below have a response to carry; each send path
            // generates its own fresh response, and this one is then dropped.
            response = request.generateResponse();
            response.setUrl(request.getUrl());
            if (request.getUrl() == null)
            {
                response.setStatusCode(-11);
                response.setStatus(StringConstants.HTTPSERVICEMANAGER_STATUS_REQUEST_URL_NULL);
            }
            else
            {
                if (request.getUrl().startsWith("http://") || request.getUrl().startsWith("https://"))
                {
                    // Checked before the action switch, so an image request always takes the
                    // redirect-following GET whatever its HTTP action.
                    if (request instanceof GetImageRequest)
                    {
                        return httpGetImage(request);
                    }
                    switch (request.getHttpAction())
                    {
                    case GET:
                        return httpGet(request);
                    case POST:
                        return httpPost(request);
                    }
                }
                response.setStatusCode(-12);
                response.setStatus(StringConstants.HTTPSERVICEMANAGER_STATUS_REQUEST_URL_INVALID);
            }
        }
        return response;
    }

    protected Response httpGet(Request request) throws ClientProtocolException, IOException
    {
        Response response = request.generateResponse();
        response.setUrl(request.getUrl());

        HttpGet httpGet = new HttpGet(request.getUrl());
        httpGet.addHeader("Accept-Encoding", "gzip");

        HttpClient client = request.getHttpClient();

        HttpResponse httpResponse = (client == null) ? this.client.execute(httpGet) : client.execute(httpGet);

        HttpEntity ent = httpResponse.getEntity();
        Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");

        // A body-less status such as 204 comes without an entity.
        InputStream in = (ent == null) ? null : ent.getContent();

        // The stream is unzipped only when the server declares gzip, which the Accept-Encoding
        // header allows.
        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
        {
            in = new GZIPInputStream(in);
        }
        // The body is handed over while the entity is still open; consumeContent afterwards
        // releases it, so the response has to read the stream inside setResponse.
        response.setResponse(in);
        // The success text means a reply arrived, not that the code is 2xx; AsyncRequestExecutor
        // only treats 200 to 399 as success.
        response.setStatus(StringConstants.HTTPSERVICEMANAGER_STATUS_SUCCESS);
        response.setStatusCode(httpResponse.getStatusLine().getStatusCode());

        if (ent != null)
        {
            ent.consumeContent();
        }
        return response;
    }

    protected Response httpGetImage(Request request) throws ClientProtocolException, IOException
    {
        Response response = request.generateResponse();
        response.setUrl(request.getUrl());
        HttpClient client = request.getHttpClient();   
        client = (client == null) ? this.client : client;

        HttpGet httpGet = new HttpGet(request.getUrl());
        String uri = request.getUrl();
        HttpResponse httpResponse = null;
        // Each address is tried at most once. Example: A answers 302 to B and B answers 200, so
        // the loop breaks with B's reply; if B instead redirects back to A, adding A fails and the
        // loop ends holding B's redirect reply.
        Set<String> visited = new HashSet<String>();
        // Statuses below 300 end the loop with content; 400 and up return at once with no body. A
        // redirect to an address already tried ends it with that redirect reply.
        while (visited.add(uri)) // Follow redirects until content, an error or a cycle is returned
        {
            httpResponse = client.execute(httpGet);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode < 300) // The request was not redirected, getting content
            {
                break;
            }
            else if (statusCode >= 400) // Error message
            {
                // Errors return at once with no body, and the entity is consumed to free the
                // connection.
                response.setResponse(null);
                response.setStatus(StringConstants.HTTPSERVICEMANAGER_STATUS_SUCCESS);
                response.setStatusCode(httpResponse.getStatusLine().getStatusCode());
                if (httpResponse.getEntity() != null)
                {
                    httpResponse.getEntity().consumeContent();
                }
                return response;
            }
            else // The request was redirected, getting redirect location
            {
                // The next pass fetches the resolved location with a new GET.
                uri = getRedirectLocation(uri, client);
                httpGet = new HttpGet(uri);
                httpGet.addHeader("Accept-Encoding", "gzip");
            }
        }
        HttpEntity ent = httpResponse.getEntity();

        response.setStatus(StringConstants.HTTPSERVICEMANAGER_STATUS_SUCCESS);
        response.setStatusCode(httpResponse.getStatusLine().getStatusCode());

        Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");

        InputStream in = ent.getContent();

        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
        {
            in = new GZIPInputStream(in);
        }
        response.setResponse(in);

        ent.consumeContent();
        return response;
    }

    protected Response httpPost(Request request) throws ClientProtocolException, IOException
    {
        Response response = request.generateResponse();
        response.setUrl(request.getUrl());

        // A null body stops the call with -2 before any connection; a body that cannot be encoded
        // as UTF-8 stops it with -1.
        if (request.getRequest() == null)
        {
            Log.d("RESTServiceManager.httpPost(): " + request.getRequestType() + " is null");
            response.setStatusCode(-2);
            response.setStatus(StringConstants.HTTPSERVICEMANAGER_STATUS_REQUEST_BODY_NULL);
            response.setResponse(null);
            return response;
        }

        HttpPost httpPost = new HttpPost(request.getUrl());
        httpPost.addHeader("Accept", "application/json");
        httpPost.addHeader("Content-Type", "application/json");
        httpPost.addHeader("Accept-Encoding", "gzip");
        try
        {
            httpPost.setEntity(new StringEntity(request.getRequest(), "UTF-8"));
        }
        catch (UnsupportedCharsetException e)
        {
            Log.d("RESTServiceManager.httpPost(): UnsupportedEncodingException -> failed to request entity");
            e.printStackTrace();
            response.setStatusCode(-1);
            response.setStatus(StringConstants.HTTPSERVICEMANAGER_STATUS_REQUEST_BODY_CANNOT_CONVERT_UTF8);
            response.setResponse(null);
            return response;
        }

        HttpClient client = request.getHttpClient();
        client = client == null ? this.client : client;

        // The two request hooks run right around client.execute, after the body is built and
        // before the reply is read; only the POST path calls them.
        request.preExecuteJustBefore();
        HttpResponse httpResponse = client.execute(httpPost);
        request.postExecuteImmediatelyAfter();

        HttpEntity ent = httpResponse.getEntity();

        Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");

        InputStream in = (ent == null) ? null : ent.getContent();

        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
        {
            in = new GZIPInputStream(in);
        }
        response.setResponse(in);
        response.setStatus(StringConstants.HTTPSERVICEMANAGER_STATUS_SUCCESS);
        response.setStatusCode(httpResponse.getStatusLine().getStatusCode());

        if (ent != null)
        {
            ent.consumeContent();
        }
        return response;
    }

    @Override
    public void release()
    {
        // Shuts down only this manager's own client; clients supplied by individual requests are
        // not touched here.
        if (client != null)
        {
            if (client.getConnectionManager() != null)
            {
                client.getConnectionManager().shutdown();
            }
            client = null;
        }
    }
}
