package com.galvarex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What reached the engine: each shadowed native call, as "name arg arg ...", in order. */
public class Engine {
	public static final List<String> calls = new ArrayList<String>();

	public static synchronized void record(String name, Object... args) {
		StringBuilder call = new StringBuilder(name);
		for (Object arg : args) {
			call.append(' ').append(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : arg);
		}
		calls.add(call.toString());
	}

	public static synchronized List<String> named(String prefix) {
		List<String> found = new ArrayList<String>();
		for (String call : calls) {
			if (call.startsWith(prefix)) {
				found.add(call);
			}
		}
		return found;
	}
}
