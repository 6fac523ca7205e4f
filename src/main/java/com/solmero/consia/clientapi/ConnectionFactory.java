/*
 * Builds a NetworkApi whose single GlanceResource uploads data beans to the cloud servers. The
 * server URLs, the gzip flag and the read timeout are read from the Properties once, when the API
 * is created, and the anonymous classes keep them. uploadData tries each URL in turn and stops at
 * the first one that answers. post opens the connection, writes the bean as JSON through
 * JsonMarshaller, checks the HTTP status, and parses the answer with Gson.
 */
package com.solmero.consia.clientapi;

import com.google.gson.Gson;
import com.solmero.common.clientapi.network.connection.ClientApiConnectionFactory;
import com.solmero.common.clientapi.network.marshalling.json.JsonMarshaller;
import com.solmero.consia.clientapi.network.GlanceResource;
import com.solmero.consia.clientapi.network.NetworkApi;
import com.solmero.consia.logging.Logger;
import com.solmero.snapdragon.network.messagebeans.DataUploadResultBean;
import com.solmero.snapdragon.network.messagebeans.GlanceDataUploadBean;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

/**
 * Creates the client API of the cloud servers: resources are posted as JSON over HTTP to
 * SERVER_URL, and to the backup SERVER_URL2 when the first fails.
 */
public class ConnectionFactory implements ClientApiConnectionFactory<NetworkApi> {

  /** Path of the data upload below a server URL */
  static final String DATA_UPLOAD_PATH = "/glance/data";

  @Override
  public NetworkApi getClientApiConnection(Properties properties, final Logger logger,
      String contextIdentifier) {
    // The array order sets the priority: SERVER_URL is tried first. A null entry, meaning an unset
    // property, is skipped rather than failing the upload.
    final String[] serverUrls = {properties.getProperty("SERVER_URL"),
        properties.getProperty("SERVER_URL2")};
    // parseBoolean gives false for null or any text other than "true" (in any case), so gzip stays
    // off unless the property is set.
    final boolean gzip = Boolean.parseBoolean(properties.getProperty("GZIP_COMPRESSION_ENABLED"));
    // Put in as a Long, which getProperty would not return.
    Object timeout = properties.get("HTTP_SOCKET_READ_TIMEOUT");
    // Any value that is not a Number, including an absent one or a numeric string, becomes 0,
    // which HttpURLConnection treats as no read timeout at all.
    final int readTimeoutMillis = timeout instanceof Number ? ((Number) timeout).intValue() : 0;

    final GlanceResource glanceResource = new GlanceResource() {
      @Override
      public DataUploadResultBean uploadData(GlanceDataUploadBean bean) throws IOException {
        // This exception is thrown only when both URLs are null and no request was made.
        IOException failure = new IOException("no server URL set");
        for (String serverUrl : serverUrls) {
          if (serverUrl == null) {
            continue;
          }
          try {
            // Returning on the first success means the backup server is contacted only after the
            // first one throws.
            return post(new URL(serverUrl + DATA_UPLOAD_PATH), bean, gzip, readTimeoutMillis,
                DataUploadResultBean.class);
          }
          catch (IOException e) {
            logger.w("ConnectionFactory: upload to %s failed", e, serverUrl);
            // Each failure replaces the previous one, so the exception thrown at the end comes
            // from the last URL tried.
            failure = e;
          }
        }
        throw failure;
      }
    };
    return new NetworkApi() {
      @Override
      public GlanceResource getGlanceResource() {
        return glanceResource;
      }
    };
  }

  /**
   * Post a resource as JSON and read the JSON answer.
   *
   * @throws IOException on a network error or an answer other than 2xx
   */
  private static <T> T post(URL url, Object resource, boolean gzip, int readTimeoutMillis,
      Class<T> resultType) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setReadTimeout(readTimeoutMillis);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      if (gzip) {
        connection.setRequestProperty("Content-Encoding", "gzip");
      }
      OutputStream out = connection.getOutputStream();
      if (gzip) {
        // When gzip is on, the JSON is compressed to match the Content-Encoding header set above.
        out = new GZIPOutputStream(out);
      }
      Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
      new JsonMarshaller().writeResourceToString(resource, writer);
      // Closing the writer flushes it and, with gzip, writes the gzip trailer. The request body
      // must be complete before getResponseCode sends the request and waits for the answer.
      writer.close();

      int status = connection.getResponseCode();
      // Integer division groups the status by its first digit. For example, 204 gives 2 and
      // passes, while 302 gives 3 and throws.
      if (status / 100 != 2) {
        throw new IOException("HTTP " + status + " from " + url);
      }
      Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
      try {
        T result = new Gson().fromJson(reader, resultType);
        // Gson returns null for an empty body, so an empty answer counts as a failure and the next
        // server is tried.
        if (result == null) {
          throw new IOException("empty answer from " + url);
        }
        return result;
      }
      finally {
        reader.close();
      }
    }
    finally {
      // The connection is disconnected in every case, including after a bad status or a parse
      // error.
      connection.disconnect();
    }
  }
}
