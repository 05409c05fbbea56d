/*
 * Three stateless Direction constants, told apart only by object identity.
 */
package com.mirafen;

public final class Direction
{

  public static final Direction NONE;
  public static final Direction ADJACENT;
  public static final Direction NESTED;

  static 
  { 
    NONE = new Direction();
    ADJACENT = new Direction();
    NESTED = new Direction();
  }
}
