/*
 * Sends JSON bodies by HTTP POST through one shared OkHttp client and returns the reply body as
 * text, whatever the status code.
 */
package app.util;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class JsonHttpClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final JsonHttpClient INSTANCE = new JsonHttpClient();
    /**
     * One client serves the whole process, so every caller shares its connection pool.
     */
    private final OkHttpClient client = new OkHttpClient();

    public static JsonHttpClient getInstance() {
        return INSTANCE;
    }

    /** POSTs jsonBody as application/json to url and returns the reply body. */
    public String post2(String url, String jsonBody) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, jsonBody))
                .build();
        // Closing the response releases its connection after string() has read the whole body.
        // Network failures surface as IOException from execute.
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }
}
