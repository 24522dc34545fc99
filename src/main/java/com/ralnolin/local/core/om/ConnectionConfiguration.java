/*
 * Holds the settings needed to log in to the remote service and builds the login and API URLs from
 * protocol and host. The password is kept in clear text: setEncryptedPassword decrypts a stored
 * value and setPassword takes one directly.
 */
package com.ralnolin.local.core.om;

import com.ralnolin.local.core.controller.LocalServiceException;
import com.ralnolin.local.utils.CryptoUtils;

import java.security.GeneralSecurityException;

public class ConnectionConfiguration
{

  protected static String SERVICE_LOGIN_EXTENSION = "/api/login";
  protected static String BASE_API_EXTENSION = "/api/";
  private String host = null;
  private String user = null;
  private String protocol = null;
  private String tempDir = null;
  private String password = null;

  public ConnectionConfiguration()
  {
  }

  public String getHost()
  {
    return host;
  }

  public void setHost(String host)
  {
    this.host = host;
  }

  public String getUser()
  {
    return user;
  }

  public void setUser(String user)
  {
    this.user = user;
  }

  public String getProtocol()
  {
    return protocol;
  }

  public void setProtocol(String protocol)
  {
    this.protocol = protocol;
  }

  public String getTempDir()
  {
    return tempDir;
  }

  public void setTempDir(String tempDir)
  {
    this.tempDir = tempDir;
  }

  public String getPassword()
  {
    return password;
  }

  /**
   * Null or empty input is ignored and leaves any earlier password in place; a decryption error or
   * a null result throws LocalServiceException instead.
   */
  public void setEncryptedPassword(String encryptedPwd) throws LocalServiceException
  {
    if (encryptedPwd != null && encryptedPwd.length() > 0)
    {
      try
      {
        String decryptedPwd = CryptoUtils.decrypt(encryptedPwd);
        if (decryptedPwd == null)
        {
          throw new LocalServiceException("Failed to decrypt service password.");
        }
        else
        {
          password = decryptedPwd;
        }
      }
      catch (GeneralSecurityException e)
      {
        throw new LocalServiceException("Failed to decrypt service password.");
      }
    }
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public String getUrl()
  {
    String url = protocol + host + SERVICE_LOGIN_EXTENSION;
    // Replace https with http when in local network
    if (url.startsWith("https://192.168") || url.startsWith("https://localhost"))
    {
      url = url.replace("https", "http");
      url = url.replace("/api", ":8080/smock-web/api");
    }

    return url;
  }

  public String getBaseApiUrl()
  {
    return protocol + host + BASE_API_EXTENSION;
  }  
}
