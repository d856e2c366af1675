package com.galvarex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What reached the engine: each shadowed native call, as "name arg arg ..." (bytes as UTF-8
 * text), in order, with the name of the thread it came on.
 */
public class Engine {
	public static final List<String> calls = new ArrayList<String>();
	public static final List<String> threads = new ArrayList<String>();

	public static synchronized void record(String name, Object... args) {
		StringBuilder call = new StringBuilder(name);
		for (Object arg : args) {
			call.append(' ').append(arg instanceof Object[] ? Arrays.toString((Object[]) arg)
					: arg instanceof byte[] ? new String((byte[]) arg, StandardCharsets.UTF_8) : arg);
		}
		calls.add(call.toString());
		threads.add(Thread.currentThread().getName());
	}

	public static synchronized void clear() {
		calls.clear();
		threads.clear();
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

	/**
	 * Waits up to ten seconds for count calls starting with prefix, running the main looper
	 * meanwhile: results come through it and through the render thread.
	 */
	public static List<String> await(String prefix, int count) throws InterruptedException {
		for (int i = 0; i < 1000 && named(prefix).size() < count; ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return named(prefix);
	}

	/** Returns once the render thread has run everything queued on it before this call. */
	public static void drainRenderThread(MabActivity activity) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		activity.runOnRenderThread(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		done.await(10, TimeUnit.SECONDS);
	}

	/** Calls a method by name, private ones too, as the engine does through JNI. */
	public static Object invoke(Object target, String name, Object... args) throws Exception {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				return method.invoke(target instanceof Class ? null : target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Builds an object through its constructor of that many arguments, private ones too. */
	public static <T> T create(Class<T> type, Object... args) throws Exception {
		for (Constructor<?> constructor : type.getDeclaredConstructors()) {
			if (constructor.getParameterTypes().length == args.length) {
				constructor.setAccessible(true);
				return type.cast(constructor.newInstance(args));
			}
		}
		throw new NoSuchMethodException(type.getName());
	}

	/** The thread of the first call starting with prefix. */
	public static synchronized String threadOf(String prefix) {
		for (int i = 0; i < calls.size(); ++i) {
			if (calls.get(i).startsWith(prefix)) {
				return threads.get(i);
			}
		}
		return null;
	}
}
