/*
 * Obtains and refreshes the credentials the device needs and fetches update data and server time
 * from the server in AppInfo. It builds requests with NetPostService's RestTemplate. authorize is
 * the entry point: it reads the login and the encrypted password and device id from preferences,
 * gets a device id with the PIN when none is stored, then validates the saved token and falls back
 * to a new token only on an authorization failure. getDeviceId, getToken and checkToken each store
 * their result in preferences for later calls. These methods and getUpdate turn every failure into
 * an UpdateException whose code separates missing credentials, rejected authorization, an inactive
 * device and connection problems.
 */
package pl.fenbenex.mediasync.net;

import android.content.SharedPreferences;
import android.util.Log;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.ContentCodingType;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import pl.fenbenex.mediasync.db.MediaDbAdapter;
import pl.fenbenex.mediasync.exceptions.UpdateException;
import pl.fenbenex.mediasync.exceptions.UpdateExceptionCode;
import pl.fenbenex.mediasync.models.ModelResponse;
import pl.fenbenex.mediasync.models.ServerDate;
import pl.fenbenex.mediasync.models.ServerResponse;
import pl.fenbenex.mediasync.models.Update;
import pl.fenbenex.mediasync.utils.AppInfo;
import pl.fenbenex.mediasync.utils.MyCipher;

public class NetService
{
    private final NetPostService netPostService;
    private final SharedPreferences sharedPreferences;
    private final MyCipher myCipher;
    private final AppInfo appInfo;

    private Logger log = LoggerFactory.getLogger(NetService.class);

    public NetService(NetPostService netPostService,
                      SharedPreferences sharedPreferences,
                      MyCipher myCipher,
                      AppInfo appInfo)
    {
        this.netPostService = netPostService;
        this.sharedPreferences = sharedPreferences;
        this.myCipher = myCipher;
        this.appInfo = appInfo;
    }

    /**
     * Returns a usable token or throws. Only NO_CREDENTIALS is raised before any network call.
     */
    public String authorize()
            throws UpdateException
    {
        String login = sharedPreferences.getString("menu_user", "");

        String pass = myCipher.decrypt(sharedPreferences.getString("menu_pass", ""));

        String deviceId = myCipher.decrypt(sharedPreferences.getString("menu_device_id", ""));
        String pin = sharedPreferences.getString("menu_pin", "");

        boolean gotDeviceId = false;
        if (login.compareTo("") == 0 || pass.compareTo("") == 0)
            throw new UpdateException("no credentials", UpdateExceptionCode.NO_CREDENTIALS);

        // A missing device id can be obtained only with a PIN. Without one, authorization stops
        // with NO_CREDENTIALS.
        if (deviceId.compareTo("") == 0)
        {
            if (pin.compareTo("") == 0)
                throw new UpdateException("no credentials", UpdateExceptionCode.NO_CREDENTIALS);
            deviceId = getDeviceId(login, pass, pin);
            gotDeviceId = true;
        }
        String token;

        // The stored token is tried first, and fresh credentials are sent only when the server
        // rejects it. CONNECTION and NOT_ACTIVE failures are rethrown instead of retried.
        try
        {
            token = checkToken();
        }
        catch (UpdateException ex)
        {
            if (ex.updateExceptionCode.equals(UpdateExceptionCode.AUTHORIZATION))
                token = getToken(login, pass, deviceId);
            else
                throw ex;
        }

        // Comes after the token is saved, because postSystemInfoAsync reads saved_token and sends
        // nothing without it. It runs only on the call that obtained a new device id.
        if (gotDeviceId)
            netPostService.postSystemInfoAsync();

        return token;
    }

    /**
     * Registers the device with login, password and PIN, stores the returned id encrypted under
     * menu_device_id, and returns it.
     */
    public String getDeviceId(String login, String pass, String pin)
            throws UpdateException
    {
        // Values are passed as URI template variables, so the template encodes them.
        String url = appInfo.getServerUrl() + "deviceid"
                + "?login={login}"
                + "&password={password}"
                + "&pin={pin}";
        RestTemplate restTemplate = netPostService.getRestTemplate();

        ServerResponse<ModelResponse> body;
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
                            login,
                            pass,
                            pin);
            body = response.getBody();
        }
        catch (HttpClientErrorException ex)
        {
            // Only a 401 status is treated as rejected credentials. Any other client error, and in
            // the next handler any server, I/O or parsing failure, becomes CONNECTION.
            if (ex.getStatusCode() == HttpStatus.UNAUTHORIZED)
                throw new UpdateException(ex.getMessage(), UpdateExceptionCode.AUTHORIZATION);
            throw new UpdateException(ex.getMessage(), UpdateExceptionCode.CONNECTION);
        }
        catch (Exception ex)
        {
            throw new UpdateException(ex.getMessage(), UpdateExceptionCode.CONNECTION);
        }

        // Checked before the error flag, so a body marking the device inactive gives NOT_ACTIVE
        // even when IsError is also set.
        if (body.Data != null && !body.Data.IsActive)
            throw new UpdateException("device is not active", UpdateExceptionCode.NOT_ACTIVE);

        if (body.IsError || body.Data == null)
        {
            throw new UpdateException(body.Message, UpdateExceptionCode.AUTHORIZATION);
        }

        // The server returns the id in the Message field of the response data.
        String deviceId = body.Data.Message;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A null id is stored as an empty string, which makes the next authorize need the PIN
        // again.
        editor.putString("menu_device_id", deviceId != null ? myCipher.encrypt(deviceId) : "");
        editor.commit();
        return deviceId;
    }

    /**
     * Obtains a token for the device and stores it unencrypted under saved_token. It uses the same
     * error mapping and body checks as getDeviceId.
     */
    public String getToken(String login, String pass, String deviceId) throws UpdateException
    {
        String url = appInfo.getServerUrl() + "token/{deviceId}"
                + "?login={login}"
                + "&password={password}";
        RestTemplate restTemplate = netPostService.getRestTemplate();

        ServerResponse<ModelResponse> body;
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
                            deviceId,
                            login,
                            pass);
            body = response.getBody();
        }
        catch (HttpClientErrorException ex)
        {
            if (ex.getStatusCode() == HttpStatus.UNAUTHORIZED)
                throw new UpdateException(ex.getMessage(), UpdateExceptionCode.AUTHORIZATION);
            throw new UpdateException(ex.getMessage(), UpdateExceptionCode.CONNECTION);
        }
        catch (Exception ex)
        {
            throw new UpdateException(ex.getMessage(), UpdateExceptionCode.CONNECTION);
        }

        if (body.Data != null && !body.Data.IsActive)
            throw new UpdateException("device is not active", UpdateExceptionCode.NOT_ACTIVE);

        if (body.IsError || body.Data == null)
        {
            throw new UpdateException(body.Message, UpdateExceptionCode.AUTHORIZATION);
        }

        String token = body.Data.Message;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A null token is stored as an empty string, which later calls treat as having no token.
        editor.putString("saved_token", token != null ? token : "");
        editor.commit();
        return token;
    }

    /**
     * Sends the saved token, possibly empty, for validation, and returns the token that is valid
     * afterwards. A 401 from the server is what makes authorize request a new one.
     */
    public String checkToken() throws UpdateException
    {
        String token = sharedPreferences.getString("saved_token", "");

        String url = appInfo.getServerUrl() + "token"
                + "?token={token}";
        RestTemplate restTemplate = netPostService.getRestTemplate();

        ServerResponse<ModelResponse> body;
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
                            token);
            body = response.getBody();
        }
        catch (HttpClientErrorException ex)
        {
            if (ex.getStatusCode() == HttpStatus.UNAUTHORIZED)
                throw new UpdateException(ex.getMessage(), UpdateExceptionCode.AUTHORIZATION);
            throw new UpdateException(ex.getMessage(), UpdateExceptionCode.CONNECTION);
        }
        catch (Exception ex)
        {
            throw new UpdateException(ex.getMessage(), UpdateExceptionCode.CONNECTION);
        }

        if (body.Data != null && !body.Data.IsActive)
            throw new UpdateException("device is not active", UpdateExceptionCode.NOT_ACTIVE);

        if (body.IsError || body.Data == null)
        {
            throw new UpdateException(body.Message, UpdateExceptionCode.AUTHORIZATION);
        }

        // the server may hand out a refreshed token
        if (body.Data.Message != null)
            token = body.Data.Message;

        // Written back even when unchanged, so a refreshed token replaces the old one for later
        // calls.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("saved_token", token);
        editor.commit();
        return token;
    }

    /**
     * Fetches the update description. It uses the same error mapping as the token calls, and the
     * returned data is never null.
     */
    public Update getUpdate(String token)
            throws UpdateException
    {
        if (token == null || token.compareTo("") == 0)
            throw new UpdateException("no credentials", UpdateExceptionCode.NO_CREDENTIALS);

        // The stored media hash defaults to 1 when none is saved.
        long hashCode = sharedPreferences.getLong("media_hash", 1);
        // An empty local file table resets the hash to 1 no matter what is stored: a stored 12345
        // with zero files sends hashCode=1.
        if (MediaDbAdapter.getFilesCount() == 0)
            hashCode = 1;

        // Defaults to true, and only the true case adds a parameter.
        boolean getFavorites = sharedPreferences.getBoolean("get_favorites", true);

        String version = appInfo.getAppVersionName();
        long now = System.currentTimeMillis();
        String url = appInfo.getServerUrl() + "update"
                + "?hashCode=" + hashCode
                + "&token=" + token
                + ((version != null) ? "&version=Android " + version : "")
                + "&dateOnDevice=" + now
                + ((getFavorites) ? "&getFavorites=true" : "");

        // The token is masked as *** before the URL is logged.
        log.debug("url: " + url.replace("&token=" + token, "&token=***"));

        RestTemplate restTemplate = netPostService.getRestTemplate();

        ServerResponse<Update> body;
        try
        {
            HttpHeaders requestHeaders = new HttpHeaders();
            // Asks for a gzip-compressed response.
            requestHeaders.setAcceptEncoding(ContentCodingType.GZIP);
            HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
            ResponseEntity<ServerResponse<Update>> response =
                    restTemplate.exchange(
                            url,
                            HttpMethod.GET,
                            requestEntity,
                            new ParameterizedTypeReference<ServerResponse<Update>>()
                            {
                            });
            body = response.getBody();
        }
        catch (HttpClientErrorException ex)
        {
            if (ex.getStatusCode() == HttpStatus.UNAUTHORIZED)
                throw new UpdateException(ex.getMessage(), UpdateExceptionCode.AUTHORIZATION);
            throw new UpdateException(ex.getMessage(), UpdateExceptionCode.CONNECTION);
        }
        catch (Exception ex)
        {
            throw new UpdateException(ex.getMessage(), UpdateExceptionCode.CONNECTION);
        }

        if (body.Data != null && !body.Data.IsActive)
            throw new UpdateException("device is not active", UpdateExceptionCode.NOT_ACTIVE);

        if (body.IsError || body.Data == null)
        {
            throw new UpdateException(body.Message, UpdateExceptionCode.AUTHORIZATION);
        }

        return body.Data;
    }
    
    /**
     * Fetches the server's current time. Unlike the other calls it never throws: any failure is
     * logged through Android's Log and gives null.
     */
    public DateTime getServerDate()
    {
        String url = appInfo.getServerUrl() + "date";
        RestTemplate restTemplate = netPostService.getRestTemplate();

        ServerDate body = null;
        try
        {
            ResponseEntity<ServerDate> response =
                    restTemplate.exchange(
                            url,
                            HttpMethod.GET,
                            null,
                            new ParameterizedTypeReference<ServerDate>()
                            {
                            });
            body = response.getBody();
        }
        catch (Exception ex)
        {
            String msg = ex.getMessage();
            Log.e("getServerDate", (msg == null ? "no message" : msg));
        }

        // Null also comes back when the response had no body.
        return (body != null) ? body.date : null;
    }
}
