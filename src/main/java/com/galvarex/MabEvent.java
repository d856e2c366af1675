/*
 * Keeps a list of reflective callbacks and calls them all with up to four arguments. Callbacks are
 * registered by object and method name, or by class name for static methods. Each registered
 * Method is made accessible when its entry is created. A trigger call takes a snapshot of the list
 * and invokes each entry in order, passing as many arguments as that trigger overload takes. A
 * failing listener is logged and the rest of the list still runs.
 */
package com.galvarex;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MabEvent<T1, T2, T3, T4> {

	/**
	 * Registration order is invocation order. Each matching Method is a separate entry, so an
	 * overloaded name gives several entries.
	 */
	private ArrayList<Listener> listeners = new ArrayList<Listener>();
	
	public void add(Object obj, String method) {
		add(obj, method, false);
	}
	
	/**
	 * An entry with the same object and name stops the add. With remove_dups, the first entry held
	 * by another object of the same class under that name is dropped first, so only the newest
	 * instance's callback stays.
	 */
	public void add(Object obj, String method, boolean remove_dups) {
		// Remove duplicates
		String objClassName = obj.getClass().getName();
		for (Listener l : listeners) {
			if (obj.equals(l.object)) {
				if (method.equals(l.method.getName())) {
					MabLog.msg("Event callback ignored duplicate (" + obj + ")." + method);
					return;
				}
			} else if (remove_dups && objClassName.equals(l.className)) {
				if (method.equals(l.method.getName())) {
					MabLog.msg("Event callback remove previous duplicate (" + l.object + ")." + method);
					// The break is required, because removing inside a for-each and then
					// continuing would throw ConcurrentModificationException.
					listeners.remove(l);
					break;
				}
			}
		}
		
		// Only methods declared on the object's own class are searched, not inherited ones. Every
		// overload with the name is added, and nothing is added if none matches.
		for (Method m: obj.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				listeners.add(new Listener(objClassName, obj, m));
				MabLog.msg("Event callback added (" + obj + ")." + method);
			}
		}
	}
	
	/**
	 * Registers static methods. The entry's object is null, which Method.invoke accepts for a
	 * static method. An unknown class name prints a stack trace and adds nothing.
	 */
	public void add(String className, String method) {
		// Ignore duplicates
		for (Listener l : listeners) {
			if (className.equals(l.className) && method.equals(l.method.getName())) {
				MabLog.msg("Event callback ignored duplicate " + className + "." + method);
				return;
			}
		}

		try {
		    Class<?> classObj = Class.forName(className);
		    for (Method m : classObj.getDeclaredMethods()) {
				if (m.getName().equals(method)) {
				    listeners.add(new Listener(className, null, m));
				}
		    }
		} catch (ClassNotFoundException e) {
		    e.printStackTrace();
		}
	}
	
	public void remove(Object obj, String method) {
		for (Listener l : listeners) {
			if (obj.equals(l.object) && method.equals(l.method.getName())) {
				MabLog.msg("Event callback removed (" + obj + ")." + method);
				listeners.remove(l);
				break;
			}
		}
	}

	public void remove(String className, String method) {
		for (Listener l : listeners) {
			// Matches on the method's declaring class, not on the stored className field, and
			// removes only the first match.
			if (className.equals(l.method.getDeclaringClass().getName()) && method.equals(l.method.getName())) {
				MabLog.msg("Event callback removed " + className + "." + method);
				listeners.remove(l);
				break;
			}
		}
	}
	
	/**
	 * A listener added or removed during the loop takes effect on the next trigger, not on this
	 * one.
	 */
	public void trigger() {		
		// copy list so that methods can modify their own listeners!
		ArrayList<Listener> copy = new ArrayList<Listener>(listeners);
		
		for (Listener l : copy) {
			try {
				l.method.invoke(l.object);
			} catch (InvocationTargetException e) {
				// The cause is the exception thrown inside the listener. Only its message is
				// logged, and the loop continues.
				Throwable cause = e.getCause();
				MabLog.msg("invocation of " + l.method.getName() + " failed: " + cause.getMessage());
			} catch (IllegalAccessException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void trigger(T1 t1) {		
		// copy list so that methods can modify their own listeners!
		ArrayList<Listener> copy = new ArrayList<Listener>(listeners);
		
		for (Listener l : copy) {
			try {
				l.method.invoke(l.object, t1);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				MabLog.msg("invocation of " + l.method.getName() + " failed: " + cause.getMessage());
			} catch (IllegalAccessException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void trigger(T1 t1, T2 t2) {
		// copy list so that methods can modify their own listeners!
		ArrayList<Listener> copy = new ArrayList<Listener>(listeners);

		for (Listener l : copy) {
			try {
				l.method.invoke(l.object, t1, t2);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				MabLog.msg("invocation of " + l.method.getName() + " failed: " + cause.getMessage());
			} catch (IllegalAccessException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	public void trigger(T1 t1, T2 t2, T3 t3) {
		// copy list so that methods can modify their own listeners!
		ArrayList<Listener> copy = new ArrayList<Listener>(listeners);

		for (Listener l : copy) {
			try {
				l.method.invoke(l.object, t1, t2, t3);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				MabLog.msg("invocation of " + l.method.getName() + " failed: " + cause.getMessage());
			} catch (IllegalAccessException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}		
	}

	public void trigger(T1 t1, T2 t2, T3 t3, T4 t4) {
		// copy list so that methods can modify their own listeners!
		ArrayList<Listener> copy = new ArrayList<Listener>(listeners);

		for (Listener l : copy) {
			try {
				l.method.invoke(l.object, t1, t2, t3, t4);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				MabLog.msg("invocation of " + l.method.getName() + " failed: " + cause.getMessage());
			} catch (IllegalAccessException | IllegalArgumentException e) {
				e.printStackTrace();
			}		
		}
	}
	
	public int listenerCount() {
		return listeners.size();
	}
	
	private class Listener {
		public String className;
		public Object object;
		public Method method;

		public Listener(String className, Object object, Method method) {
			this.className = className;
			this.object = object;
			this.method = method;
			// Listeners may be private or package methods of classes in other packages.
			this.method.setAccessible(true);
		}
	}

}
