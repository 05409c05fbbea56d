package com.mirafen;

/**
 * Three distinct instances compared only by identity; they carry no state.
 */
public final class Direction
{

  public static final Direction KIND_ONE;
  public static final Direction KIND_TWO;
  public static final Direction KIND_THREE;

  static 
  { 
    KIND_ONE = new Direction();
    KIND_TWO = new Direction();
    KIND_THREE = new Direction();
  }
}
