/*
 * Sends device actions and statistics to the server URL from AppInfo, and builds the RestTemplate
 * that every request here and in NetService uses. Each call to getRestTemplate makes a new
 * template with byte, string, resource, form and Joda-aware JSON converters, 15-second timeouts
 * and an optional HTTP proxy read from preferences. Each request either reads the device token
 * from the saved_token preference or takes it as an argument, and puts it in the query string. The
 * Async methods run their request on a new thread and only log failures; the other methods block
 * the caller. A like that fails to send is queued in the database and posted later in one batch by
 * postQueuedLikes, and history rows are marked sent only when the server reports no error.
 */
package pl.fenbenex.mediasync.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.XmlAwareFormHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

import pl.fenbenex.mediasync.MediaSyncApp;
import pl.fenbenex.mediasync.date.JodaTimeModule;
import pl.fenbenex.mediasync.db.MediaDbAdapter;
import pl.fenbenex.mediasync.db.models.HistorySQL;
import pl.fenbenex.mediasync.db.models.LikeSQL;
import pl.fenbenex.mediasync.models.History;
import pl.fenbenex.mediasync.models.MediaFavourite;
import pl.fenbenex.mediasync.models.ModelResponse;
import pl.fenbenex.mediasync.models.ServerResponse;
import pl.fenbenex.mediasync.models.SystemInfo;
import pl.fenbenex.mediasync.services.UpdateService;
import pl.fenbenex.mediasync.utils.AppInfo;

public class NetPostService
{
    private Logger log = LoggerFactory.getLogger(NetPostService.class);

    /**
     * Preference keys for the optional proxy. Both must hold usable values before getRestTemplate
     * installs a proxy.
     */
    private static final String PROXY_HOST = "proxy_host";
    private static final String PROXY_PORT = "proxy_port";

    /**
     * Used only to start UpdateService after an accepted special layer.
     */
    private final Context context;
    private final SharedPreferences sharedPreferences;
    private final AppInfo appInfo;

    public NetPostService(Context context, SharedPreferences sharedPreferences, AppInfo appInfo)
    {
        this.context = context;
        this.sharedPreferences = sharedPreferences;
        this.appInfo = appInfo;
    }

    /**
     * Builds a new template on every call, so proxy preference changes take effect on the next
     * request. No template is shared between threads. Spring tries converters in list order.
     * Request bodies that are arbitrary objects, such as SystemInfo and the history and like
     * lists, are written as JSON by the Jackson converter, which can read and write Joda dates
     * through JodaTimeModule. MultiValueMap bodies go to the form converter as multipart.
     */
    public RestTemplate getRestTemplate()
    {
        List<HttpMessageConverter<?>> mappings = new ArrayList<>();
        mappings.add(new ByteArrayHttpMessageConverter());
        mappings.add(new StringHttpMessageConverter());
        mappings.add(new ResourceHttpMessageConverter());
        mappings.add(new XmlAwareFormHttpMessageConverter());
        MappingJackson2HttpMessageConverter mapping = new MappingJackson2HttpMessageConverter();
        mapping.getObjectMapper().registerModule(new JodaTimeModule());
        mappings.add(mapping);
        RestTemplate restTemplate = new RestTemplate(mappings);
        // The cast relies on the template's default request factory, which is a
        // SimpleClientHttpRequestFactory when no other factory is set.
        SimpleClientHttpRequestFactory factory = (SimpleClientHttpRequestFactory) restTemplate.getRequestFactory();
        // Both limits are in milliseconds, so a connect or read stalled for 15 seconds fails the
        // request.
        factory.setConnectTimeout(15000);
        factory.setReadTimeout(15000);

        // proxy
        String host = sharedPreferences.getString(PROXY_HOST, "");
        // -1 means no usable port. An empty preference gives -1, and so does a value such as
        // "abc", because parseInt throws before assigning and the empty catch leaves port
        // unchanged.
        int port = -1;
        try
        {
            String portText = sharedPreferences.getString(PROXY_PORT, "");
            if (portText.equals(""))
                port = -1;
            else
                port = Integer.parseInt(portText);
        }
        catch (Exception ex)
        { }
        // A proxy is set only when both parts are present. Host "" or port -1 leaves the template
        // connecting directly.
        if (!host.isEmpty() && port != -1)
        {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
            factory.setProxy(proxy);
        }

        return restTemplate;
    }

    /**
     * Reports a like or unlike for a media file on a background thread and returns at once. The
     * server is sent the file name without its extension.
     */
    public void postLikeAsync(final String fileNameWithExtension,
                              final boolean like)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String token = sharedPreferences.getString("saved_token", "");

                String fileName;
                // Cuts at the last dot: "song.mp3" becomes "song" and "a.b.mp3" becomes "a.b". A
                // name like ".cfg" has pos 0 and is kept whole, as is a name with no dot.
                int pos = fileNameWithExtension.lastIndexOf(".");
                if (pos > 0)
                    fileName = fileNameWithExtension.substring(0, pos);
                else
                    fileName = fileNameWithExtension;

                // Values go in as URI template variables, so RestTemplate encodes them.
                String url = appInfo.getServerUrl() + "FavoriteMedia?"
                        + "fileName={fileName}"
                        + "&like={like}"
                        + "&token={token}";

                // Built inside the thread, so the proxy preferences are read when the request
                // runs.
                RestTemplate restTemplate = getRestTemplate();

                try
                {
                    ResponseEntity<ServerResponse<ModelResponse>> response =
                            restTemplate.exchange(
                                    url,
                                    HttpMethod.GET,
                                    null,
                                    new ParameterizedTypeReference<ServerResponse<ModelResponse>>()
                                    {
                                    },
                                    fileName, like, token);

                    ServerResponse<ModelResponse> responseData = response.getBody();
                }
                catch (Exception ex)
                {
                    // Any exception, including HTTP error statuses, connection failures and
                    // timeouts, sends the like to the database queue, where postQueuedLikes picks
                    // it up.
                    Logger log = LoggerFactory.getLogger(UpdateService.class);
                    String msg = ex.getMessage();
                    log.error("postLike: " + (msg == null ? "no message" : msg), ex);
                    // queue the like so it can be sent later
                    MediaDbAdapter.insertLike(fileName, like);
                }
            }
        });
        thread.start();
    }

    /**
     * Runs synchronously on the caller's thread. Whatever happens, the outcome is recorded in the
     * playlist_edit_date preference.
     */
    public void postDevicePlaylist(int newId)
    {
        String token = sharedPreferences.getString("saved_token", "");

        String url = appInfo.getServerUrl() + "Playlist?"
                + "playlistId=" + newId
                + "&token=" + token;

        RestTemplate restTemplate = getRestTemplate();

        log.debug("postDevicePlaylist: changing playlist to " + newId);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        try
        {
            ResponseEntity<ServerResponse<ModelResponse>> response =
                    restTemplate.exchange(
                            url,
                            HttpMethod.GET,
                            null,
                            new ParameterizedTypeReference<ServerResponse<ModelResponse>>()
                            {
                            });

            ServerResponse<ModelResponse> responseData = response.getBody();

            // Zero records that the server accepted the playlist change.
            editor.putLong("playlist_edit_date", 0);
            log.debug("postDevicePlaylist: changed playlist to " + newId);
        }
        catch (Exception ex)
        {
            String msg = ex.getMessage();
            log.debug("postDevicePlaylist: " + (msg == null ? "no message" : msg), ex);
            // On any failure, the time of the failed attempt is stored instead of zero.
            editor.putLong("playlist_edit_date", System.currentTimeMillis());
        }

        // Commits on both paths, so the preference always reflects the last attempt.
        editor.commit();
    }

    /**
     * Answers a special layer offer on a background thread. Request failures are only logged.
     */
    public void postSpecialLayerAsync(final int id, final boolean accept)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String token = sharedPreferences.getString("saved_token", "");

                String url = appInfo.getServerUrl() + "SpecialLayer/" + id
                        + "?accept=" + accept
                        + "&token=" + token;

                RestTemplate restTemplate = getRestTemplate();

                try
                {
                    ResponseEntity<ServerResponse<ModelResponse>> response =
                            restTemplate.exchange(
                                    url,
                                    HttpMethod.GET,
                                    null,
                                    new ParameterizedTypeReference<ServerResponse<ModelResponse>>()
                                    {
                                    });

                    ServerResponse<ModelResponse> responseData = response.getBody();
                }
                catch (Exception ex)
                {
                    Logger log = LoggerFactory.getLogger(UpdateService.class);
                    String msg = ex.getMessage();
                    log.error("postSpecialLayer: " + (msg == null ? "no message" : msg), ex);
                }

                // Runs after the try/catch, so an accept starts UpdateService even when the
                // request failed.
                if (accept)
                {
                    Intent serviceIntent = new Intent(context, UpdateService.class);
                    context.startService(serviceIntent);
                }
            }
        });
        thread.start();
    }

    /**
     * Reports a tutorial message by id on a background thread. Failures are logged and dropped.
     */
    public void postTutorialMessageAsync(final int id)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String token = sharedPreferences.getString("saved_token", "");

                String url = appInfo.getServerUrl() + "TutorialMessage/" + id
                        + "?token=" + token;

                RestTemplate restTemplate = getRestTemplate();

                try
                {
                    ResponseEntity<ServerResponse<ModelResponse>> response =
                            restTemplate.exchange(
                                    url,
                                    HttpMethod.GET,
                                    null,
                                    new ParameterizedTypeReference<ServerResponse<ModelResponse>>()
                                    {
                                    });

                    ServerResponse<ModelResponse> responseData = response.getBody();
                }
                catch (Exception ex)
                {
                    Logger log = LoggerFactory.getLogger(UpdateService.class);
                    String msg = ex.getMessage();
                    log.error("postTutorialMessage: " + (msg == null ? "no message" : msg), ex);
                }
            }
        });
        thread.start();
    }

    /**
     * Posts device details on a background thread.
     */
    public void postSystemInfoAsync()
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String token = sharedPreferences.getString("saved_token", "");
                // Without a saved token, nothing is sent.
                if (token.equals(""))
                    return;
                String url = appInfo.getServerUrl() + "SystemInfo?token=" + token;
                RestTemplate restTemplate = getRestTemplate();
                SystemInfo systemInfo = new SystemInfo();
                systemInfo.token = token;
                systemInfo.info = MediaSyncApp.getDeviceInfo();

                try
                {
                    // The SystemInfo object is the request body, written as JSON. The reply text
                    // is read but not used.
                    String serverResponseData = restTemplate.postForObject(url, systemInfo, String.class);
                }
                catch (HttpClientErrorException | HttpServerErrorException hcex)
                {
                    // HTTP error statuses are logged with a full stack trace. Connection and
                    // timeout failures in the next handler log only the message. Other runtime
                    // exceptions are not caught here.
                    Logger log = LoggerFactory.getLogger(UpdateService.class);
                    log.error(MediaSyncApp.getStackTrace(hcex));
                }
                catch (ResourceAccessException rax)
                {
                    Logger log = LoggerFactory.getLogger(UpdateService.class);
                    log.error(rax.getMessage());
                }
            }
        });
        thread.start();
    }

    /**
     * Synchronously reports a download count. A null or empty token skips the call, and any
     * failure is logged and swallowed.
     */
    public void postFileStats(final String token, final int filesDownloaded)
    {
        if (token == null || token.compareTo("") == 0)
            return;

        String url = appInfo.getServerUrl() + "FileStats?"
                + "filesDownloaded=" + filesDownloaded
                + "&token=" + token;

        RestTemplate restTemplate = getRestTemplate();

        try
        {
            ResponseEntity<ServerResponse<ModelResponse>> response =
                    restTemplate.exchange(
                            url,
                            HttpMethod.GET,
                            null,
                            new ParameterizedTypeReference<ServerResponse<ModelResponse>>()
                            {
                            });

            ServerResponse<ModelResponse> responseData = response.getBody();
        }
        catch (Exception ex)
        {
            Logger log = LoggerFactory.getLogger(UpdateService.class);
            String msg = ex.getMessage();
            log.error("postFileStats: " + (msg == null ? "no message" : msg), ex);
        }
    }

    /**
     * Synchronously uploads history rows as a JSON list. A null or empty token skips the call and
     * leaves the rows untouched.
     */
    public void postHistory(final String token, final List<HistorySQL> listSQL)
    {
        if (token == null || token.compareTo("") == 0)
            return;

        String url = appInfo.getServerUrl() + "history?"
                + "token=" + token;

        RestTemplate restTemplate = getRestTemplate();

        try
        {
            // Each database row is converted to its plain History model through getBase before
            // being sent.
            List<History> list = new ArrayList<>(listSQL.size());
            for (HistorySQL sql : listSQL)
                list.add(sql.getBase());

            HttpEntity<?> httpEntity = new HttpEntity<>(list);
            ResponseEntity<ServerResponse<String>> response =
                    restTemplate.exchange(
                            url,
                            HttpMethod.POST,
                            httpEntity,
                            new ParameterizedTypeReference<ServerResponse<String>>()
                            {
                            });

            // Rows are marked sent only when the server reports no error. Otherwise, or on any
            // exception, they stay unsent and can be posted again later.
            ServerResponse<String> responseData = response.getBody();

            if (!responseData.IsError)
                MediaDbAdapter.markAsSentHistorySQL(listSQL);
        }
        catch (Exception ex)
        {
            String msg = ex.getMessage();
            log.error("postHistory: " + (msg == null ? "no message" : msg), ex);
        }
    }

    /**
     * Uploads a log file as a multipart part named "file". Unlike the other methods, it lets
     * exceptions from the request reach the caller.
     */
    public void postLogs(final String token, final File fileToUpload)
    {
        if (token == null || token.compareTo("") == 0)
            return;

        String url = appInfo.getServerUrl() + "Log?"
                + "token=" + token;

        RestTemplate restTemplate = getRestTemplate();

        // Passing a MultiValueMap as the body makes the template send a multipart form through the
        // form converter.
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("file", new FileSystemResource(fileToUpload));

        String s = restTemplate.postForObject(url, parts, String.class);

        // Reached only when the post returned without throwing, so a failed upload keeps the file
        // on disk for a later attempt.
        fileToUpload.delete();
    }

    /**
     * Sends every like queued in the database in one POST, then clears the queue up to the highest
     * id sent. A null or empty token, or an empty queue, makes no request.
     */
    public void postQueuedLikes(final String token)
    {
        if (token == null || token.compareTo("") == 0)
            return;

        String url = appInfo.getServerUrl() + "FavoriteMedia?"
                + "token=" + token;

        List<LikeSQL> likes = MediaDbAdapter.getLikes();
        if (likes.isEmpty())
            return;
        // Tracks the largest row id in this batch. For ids 3, 7 and 5, maxSent ends at 7.
        long maxSent = 0;
        List<MediaFavourite> list = new ArrayList<>(likes.size());
        for (LikeSQL like : likes)
        {
            // A stored type of 1 is sent as a like and any other value as an unlike.
            list.add(new MediaFavourite(like.fileName, like.type == 1));
            maxSent = Math.max(maxSent, like.getId());
        }

        RestTemplate restTemplate = getRestTemplate();
        try
        {
            HttpEntity<?> httpEntity = new HttpEntity<>(list);
            ResponseEntity<ServerResponse<ModelResponse>> response =
                    restTemplate.exchange(
                            url,
                            HttpMethod.POST,
                            httpEntity,
                            new ParameterizedTypeReference<ServerResponse<ModelResponse>>()
                            {
                            });

            // Removal is skipped only when the exchange throws. The body's error flag is not
            // checked, so likes from a response reporting an error are still removed.
            ServerResponse<ModelResponse> responseData = response.getBody();

            // drop every queued like up to the highest id that was sent
            MediaDbAdapter.removeLikes(maxSent);
        }
        catch (Exception ex)
        {
            String msg = ex.getMessage();
            log.error("postQueuedLikes: " + (msg == null ? "no message" : msg), ex);
        }
    }
}
