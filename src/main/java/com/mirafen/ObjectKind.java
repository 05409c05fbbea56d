package com.mirafen;

/**
 * Only the two shared instances, ROWS and COLUMNS, are meant to exist.
 */
public abstract class ObjectKind
{

   private ObjectKind()
   {
   }

   ObjectKind(NullPolicy kind)
   {
      this();
   }

   public static final ObjectKind ROWS = new NullPolicy();

   public static final ObjectKind COLUMNS = new NullPolicy();

}
