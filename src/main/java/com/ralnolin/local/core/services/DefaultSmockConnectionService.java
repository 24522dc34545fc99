/*
 * Logs in to the remote service and forwards settings access to an injected
 * ConnectionConfigurationDao, which must be set before load, save or isUpdated are called. connect
 * checks that user and password are present, builds an HTTP client with 30-second timeouts, posts
 * the credentials as a form and hands the request to login. login expects the server to answer
 * with a temporary redirect, follows it with a GET, and reads success, ticket and message from the
 * JSON body through the three small helpers. connect returns the client only when a ticket came
 * back and closes it otherwise.
 */
package com.ralnolin.local.core.services;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.core.dao.ConnectionConfigurationDao;
import com.ralnolin.local.core.om.ConnectionConfiguration;
import com.ralnolin.local.utils.JsonHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class DefaultSmockConnectionService implements ConnectionService
{
  private Log logger = LogFactory.getLog(DefaultSmockConnectionService.class);

  private ConnectionConfigurationDao connectionConfigurationDao;

  public void setConnectionConfigurationDao(ConnectionConfigurationDao connectionConfigurationDao)
  {
    this.connectionConfigurationDao = connectionConfigurationDao;
  }

  @Override
  public HttpClient connect(ConnectionConfiguration connectionConfiguration) throws LocalServiceException
  {
    CloseableHttpClient client = null;
    try
    {
      // No user, no connect
      if (connectionConfiguration.getUser() == null || connectionConfiguration.getUser().length() == 0 || connectionConfiguration.getPassword() == null
          || connectionConfiguration.getPassword().length() == 0)
      {
        // Missing credentials are not an error: the caller gets null and no client is created.
        return null;
      }
      // 30 000 ms each for socket reads, establishing the connection and leasing a pooled
      // connection; the stale check tests pooled connections before reuse.
      RequestConfig defaultRequestConfig = RequestConfig.custom().setSocketTimeout(30000).setConnectTimeout(30000).setConnectionRequestTimeout(30000)
          .setStaleConnectionCheckEnabled(true).build();

      client = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();
      String ticket = null;
      HttpPost post = new HttpPost(connectionConfiguration.getUrl());
      List<NameValuePair> params = new ArrayList<NameValuePair>();
      params.add(new BasicNameValuePair("user", connectionConfiguration.getUser()));
      params.add(new BasicNameValuePair("pass", connectionConfiguration.getPassword()));
      post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
      // One attempt only; login raises values below 1 to 1 anyway.
      ticket = login(client, post, 1); // Retry count
      // The client is returned only after a successful login so that it keeps the session cookies;
      // on failure it is closed.
      if (ticket == null)
      {
        IOUtils.closeQuietly(client);
      }
      return ticket == null ? null : client;
    }
    catch (UnsupportedEncodingException e)
    {
      throw new LocalServiceException("Failed to url encode user and password");
    }
    catch (Exception e)
    {
      IOUtils.closeQuietly(client);
      throw new LocalServiceException("Failed to connect", e);
    }
  }

  /**
   * Do the login even if redirect
   */
  private String login(HttpClient client, HttpPost post, int retries) throws LocalServiceException
  {
    // Clamping to at least one guarantees the loop body runs once; with retries 1, the check 1-- >
    // 0 passes and the next 0-- > 0 ends the loop.
    if (retries <= 0)
    {
      retries = 1;
    }
    HttpGet redirect = null;
    try
    {
      while (retries-- > 0)
      {
        HttpResponse response = client.execute(post);
        int status = response.getStatusLine().getStatusCode();
        // Only a 302 answer is handled; any other status skips to the next attempt without reading
        // the body and, once attempts run out, yields null.
        if (status == HttpStatus.SC_MOVED_TEMPORARILY)
        {
          Header[] header = response.getHeaders("location");
          if (header != null && header.length > 0)
          {
            String newuri = header[0].getValue();
            // An empty Location value becomes "/" so the HttpGet always gets a non-empty URI.
            if ((newuri == null) || (newuri.equals("")))
              newuri = "/";
            logger.debug("Redirect target: " + newuri);
            redirect = new HttpGet(newuri);
            HttpResponse redirectResponse = client.execute(redirect);
            logger.debug("Redirect: " + redirectResponse.getStatusLine().toString());

            HttpEntity entity = redirectResponse.getEntity();
            String strResponse = IOUtils.toString(entity.getContent());
            logger.debug("Redirect body length: " + strResponse.length());

            // A null success value ends the attempts at once, as does "false"; only some other
            // value leads to a retry.
            String success = successFromJson(strResponse);
            if (success == null)
            {
              logger.error("Invalid redirect...");
              break;
            }
            if (success.compareTo("true") == 0)
            {
              String ticket = ticketFromJson(strResponse);
              if (ticket == null)
              {
                logger.error("Failed to receive connection ticket.");
                return null;
              }
              else
              {
                return ticket;
              }
            }
            else if (success.compareTo("false") == 0)
            {
              String errorMessage = messageFromJson(strResponse);
              logger.error("connection failed: " + errorMessage);
              break;
            }
            logger.warn("unknown redirect, will retry.." + strResponse);
            // Consuming the entity frees the underlying connection before the POST is sent again.
            EntityUtils.consume(entity);
          }
          else
          {
            logger.warn("Invalid redirect will retry");
          }
        }
      }
      // Reached after a break or when attempts run out; connect then closes the client.
      return null;
    }
    catch (IOException e)
    {
      throw new LocalServiceException("I/O error when connection to Ralnolin.", e);
    }
    catch (Exception e)
    {
      throw new LocalServiceException("Unexpected error when connecting to Ralnolin.", e);
    }
    finally
    {
      // Runs on every exit, including the early ticket return, so both requests give their
      // connections back even on exceptions.
      post.releaseConnection();
      if (redirect != null)
      {
        redirect.releaseConnection();
      }
    }

  }

  private String ticketFromJson(String s)
  {
    return JsonHelper.stringFromJson("ticket", s);
  }

  private String successFromJson(String s)
  {
    return JsonHelper.stringFromJson("success", s);
  }

  private String messageFromJson(String s)
  {
    return JsonHelper.stringFromJson("message", s);
  }

  @Override
  public ConnectionConfiguration load() throws LocalServiceException
  {
    return connectionConfigurationDao.load();
  }

  @Override
  public void save(ConnectionConfiguration connectionConfiguration) throws LocalServiceException
  {
    connectionConfigurationDao.saveConnectionConfiguration(connectionConfiguration);
  }

  @Override
  public boolean reConnectNeeded(ConnectionConfiguration oldConfiguration, ConnectionConfiguration newConfiguration)
  {
    // Returns false for any pair of configurations.
    return false;
  }

  @Override
  public boolean isUpdated()
  {
    return connectionConfigurationDao.isUpdated();
  }

}
