/*
 * Caches the ArrayStrategy that applies to each element class, sharing results through the DEFAULT
 * registry. A lookup checks this registry's map, then DEFAULT's, then a public static
 * s_arrayStrategy field declared by the class itself, and otherwise inherits from the superclass
 * and interfaces, falling back to one NullArrayStrategy. Lookups that reach DEFAULT run under
 * DEFAULT's lock and store their result in this map as well.
 */
package com.mirafen.util;

import java.lang.reflect.Field;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;

class StrategyRegistry 
{
	final HashMap strategies = new HashMap();
	final private NullArrayStrategy nullStrategy;
	
	StrategyRegistry()
	{
		nullStrategy = new NullArrayStrategy();
	}
	
	StrategyRegistry(StrategyRegistry p_base)
	{
		// Every write in strategyFor happens under DEFAULT's lock, so copying under it reads a
		// consistent map.
		synchronized (DEFAULT)
		{
			strategies.putAll(p_base.strategies);
		}
		nullStrategy = p_base.nullStrategy;
	}

	// Looks up the strategy in a public static "s_arrayStrategy" field, else inherits it
	// from the superclass or an interface
	final ArrayStrategy strategyFor(Class p_element)
	{
		if (p_element==null) return nullStrategy;
		try
		{
			ArrayStrategy result = (ArrayStrategy) strategies.get(p_element);
			if (result==null)
			{
				synchronized (DEFAULT)
				{
					result = (this!=DEFAULT) ? (ArrayStrategy) DEFAULT.strategies.get(p_element) : null;
					if (result==null)
					{
						Field[] fields = p_element.getFields();
						for (int i=0; i<fields.length && result==null; i++)
						{
							Field field = fields[i];
							if (field.getName().equals("s_arrayStrategy"))
							{
								// An inherited public field is ignored here, so a superclass's
								// strategy is reached through the recursion below instead.
								if (field.getDeclaringClass()==p_element)
								{
									result = (ArrayStrategy) field.get(null);
								}
							}
						}
						if (result==null)
						{
							Class def = null;
							Class[] ifaces = p_element.getInterfaces();
							// Index ifaces.length stands for the superclass, so the superclass is
							// checked first and then the interfaces in reverse order.
							for (int i=ifaces.length; i>=0; i--)
							{
								Class iface = (i<ifaces.length) ? ifaces[i] : p_element.getSuperclass();
								if (iface==null) continue;
								ArrayStrategy strategy = strategyFor(iface);
								if (strategy==nullStrategy) continue;
								Class scope = strategy.getClass().getDeclaringClass();
								// Keeps the strategy whose declaring class is the most derived;
								// strategies from two unrelated declaring classes raise the
								// ambiguity error.
								if (result==null || def.isAssignableFrom(scope)) {result = strategy; def = scope;}
								else if (!scope.isAssignableFrom(def)) throw new InstantiationException("Ambiguous Strategy implementations for " + p_element.getName() + "  (Inherits from both " + scope.getName() + " and " + def.getName() + ")");
							}
							if (result==null) result = nullStrategy;
						}
						DEFAULT.strategies.put(p_element, result);
					}
					strategies.put(p_element, result);
				}
			}
			return result;
		}
		catch (InstantiationException ie){	throw new UndeclaredThrowableException(ie);	} 
		catch (IllegalAccessException iae) 	{ throw new UndeclaredThrowableException(iae); }
	}

	static StrategyRegistry DEFAULT = new StrategyRegistry();

	static CachedValue defaultStrategy = new SharedHolder();
	static  ThreadLocal threadStrategy = new ThreadLocalHolder();
}
