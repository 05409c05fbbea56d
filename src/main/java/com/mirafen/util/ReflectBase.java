/*
 * Provides a Copyable whose only equality is identity, plus reflection helpers that build an
 * object from an argument array. newInstance2 first tries the constructor exactly matching the
 * arguments' runtime classes, then falls back to findConstructor, which picks the single most
 * specific public constructor accepting them, using paramsAssignable and accepts.
 */
package com.mirafen.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.UndeclaredThrowableException;

public class ReflectBase
  implements Copyable
{
  /**
   * Holds one entry, the Scope class, loaded through loadClass and cached in scopeType on first
   * use.
   */
  private static Class[] argTypes = new Class[] { ReflectBase.scopeType == null ? ( ReflectBase.scopeType = loadClass(Scope.class.getName()) ) : ReflectBase.scopeType };

  /**
   * A class that is not Cloneable gets CloneNotSupportedException wrapped in
   * UndeclaredThrowableException; otherwise duplicate2 is final and throws
   * UnsupportedOperationException, so clone never returns normally.
   */
  public final Object clone() 
  {
    if (!(this instanceof Cloneable)) 
	{
      throw new UndeclaredThrowableException(new CloneNotSupportedException());
	}
    
	return duplicate2(null);
  }

  public final Copyable duplicate2(Scope scope)
  {
    throw new UnsupportedOperationException();
  }

  public final void clearValue()
  {
  }

  public final int compareWith(Copyable object, ItemState state) 
  {
    return compareValue(object);
  }

  public final int compareWithContext(Copyable object, Scope scope)
  {
    return compareValue(object);
  }

  /**
   * The other comparisons come here. With no value to compare, only the same object is equal (0);
   * any other gives 1, with no ordering.
   */
  public final int compareValue(Copyable object) 
  {
    return this == object ? 0 : 1;
  }

  public final boolean equalsValue(Copyable object)
  {
    return compareValue(object) == 0;
  }

  public final boolean isEmpty()
  {
    return false;
  }

  /**
   * True when lengths match and each params1[i] is the same as or a supertype of params2[i]:
   * (Object) accepts (String), but (String) does not accept (Object).
   */
  public static final boolean paramsAssignable(Class[] params1, Class[] params2)
  {
    if (params1.length != params2.length)
	{
      return false;
	}

    for (int i = 0; i < params1.length; i++) 
	{
      if (!params1[i].isAssignableFrom(params2[i]))
	  {
        return false;
	  }

	}

    return true;
  }

  public static final boolean accepts(Constructor constructor1, Constructor constructor2)
  {
    return paramsAssignable(constructor1.getParameterTypes(), constructor2.getParameterTypes());
  }

  /**
   * Drops constructors that cannot take argTypes, then for each pair where one accepts the other's
   * parameters drops the more general one. Returns the one left, or null if none or several
   * remain. Example: a String argument with (Object) and (CharSequence) leaves (CharSequence);
   * (String, Object) and (Object, String) for two Strings both survive, giving null.
   */
  private static Constructor findConstructor(Class objectClass, Class[] argTypes)
  {
    Constructor[] constructors = objectClass.getConstructors();
    int validCount = 0;
    for (int i = 0; i < constructors.length; i++) 
	{
      if (paramsAssignable(constructors[i].getParameterTypes(), argTypes))
	  {
        validCount++;
	  }
      else
	  {
        constructors[i] = null;
	  }
	}

    if (validCount == 0)
	{
      return null;
	}

    if (validCount > 1)
	{
      for (int i = 0; i < constructors.length; i++) 
	  {
        Constructor constructor = constructors[i];
        if (constructor != null) 
		{
          for (int j = 0; j < constructors.length; j++) 
		  {
            if (j != i) 
			{
              Constructor constructor_ = constructors[j];
              if (constructor_ != null) 
			  {
                if (accepts(constructor, constructor_)) 
				{
                  constructors[i] = null;
                  validCount--;
                  break;
				}
                else if (accepts(constructor_, constructor)) 
				{
                  constructors[j] = null;
                  validCount--;
				}

			  }

			}

		  }

		}

	  }

	}

    if (validCount != 1)
	{
      return null;
	}

    for (int i = 0; i < constructors.length; i++) 
	{
      Constructor constructor = constructors[i];
      if (constructor != null)
	  {
        return constructor;
	  }

	}

    return null;
  }

  public static final Object newInstance2(Class objectClass, Object[] args)
  {
    // Types come from getClass, so a null argument throws NullPointerException here, and boxed
    // values yield wrapper classes that primitive parameters do not accept.
    Class[] argTypes = new Class[args.length];
    for (int i = 0; i < args.length; i++) 
	{
      argTypes[i] = args[i].getClass();
	}

    try 
	{
      return (objectClass.getConstructor(argTypes)).newInstance(args);
	}
    catch (Throwable ciece)
	{
      // Any earlier failure, including one thrown by the constructor itself, reaches this search;
      // when it finds nothing the first failure is rethrown, and checked exceptions leave wrapped
      // in UndeclaredThrowableException.
      try
	  {
        Constructor constructor = findConstructor(objectClass, argTypes);
        if (constructor == null) 
		{
          throw ciece;
		}

        return constructor.newInstance(args);
	  }
      catch (RuntimeException re) 
	  {
        throw re;
	  }
      catch (Error error) 
	  {
        throw error;
	  }
      catch (Throwable cause) 
	  {
        throw new UndeclaredThrowableException(cause);
	  }

	}

  }

  public static final void throwCode(short errorCode)
    throws CodeException
  {
    throw new CodeException(errorCode);
  }

  public static final void throwUnsupported()
    throws StyleUnits
  {
    throw new StyleUnits();
  }

  public static final void throwDefault()
    throws CodeException
  {
    throwCode((short)35);
  }

  private static final Class loadClass(String className)
  {
    try
	{
      return Class.forName(className);
	}
    catch (ClassNotFoundException cnfe)
	{
      throw new NoClassDefFoundError(cnfe.getMessage());
	}

  }

  static Class scopeType;

}
