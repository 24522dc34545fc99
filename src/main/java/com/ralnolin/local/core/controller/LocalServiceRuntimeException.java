/*
 * Unchecked counterpart of LocalServiceException, for failures callers need not declare; each
 * constructor only forwards its message and cause to RuntimeException.
 */
package com.ralnolin.local.core.controller;

public class LocalServiceRuntimeException extends RuntimeException
{
  private static final long serialVersionUID = -7015346354595404753L;

  public LocalServiceRuntimeException()
  {
    super();
  }

  public LocalServiceRuntimeException(String message)
  {
    super(message);
  }

  public LocalServiceRuntimeException(Throwable cause)
  {
    super(cause);
  }

  public LocalServiceRuntimeException(String message, Throwable cause)
  {
    super(message, cause);
  }

}
