package com.esri.core.table;

/**
 * A feature table refused an operation: a feature whose attributes or geometry do not fit the
 * table's schema, or an edit the table does not allow.
 */
public class TableException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public TableException(String message) {
    super(message);
  }

  public TableException(String message, Throwable cause) {
    super(message, cause);
  }

  public TableException(Throwable cause) {
    super(cause);
  }

}
