/*
 * Checked exception for local service failures, such as unreadable or unsaved configuration or
 * failed logins; each constructor only forwards its message and cause to Exception.
 */
package com.ralnolin.local.core.controller;

public class LocalServiceException extends Exception
{
  private static final long serialVersionUID = -7015346354595404753L;

  public LocalServiceException()
  {
    super();
  }

  public LocalServiceException(String message)
  {
    super(message);
  }

  public LocalServiceException(Throwable cause)
  {
    super(cause);
  }

  public LocalServiceException(String message, Throwable cause)
  {
    super(message, cause);
  }

}
