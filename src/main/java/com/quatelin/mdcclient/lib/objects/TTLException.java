/*
 * Checked exception, with or without a message, that adds no fields or behavior of its own.
 */
package com.quatelin.mdcclient.lib.objects;

public class TTLException extends Exception {

  public TTLException() {
    super();
  }
  
  public TTLException(String msg) {
    super(msg);
  }
}
