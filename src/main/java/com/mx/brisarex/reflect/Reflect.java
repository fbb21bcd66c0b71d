package com.mx.brisarex.reflect;

import android.annotation.SuppressLint;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * A light-weight utility that uses Java reflection. It just helps getting rid of
 * some of Java reflection's quirks. Have fun using it!
 */
@SuppressLint("DefaultLocale")
public class Reflect {
	/**
	 * The underlying wrapped object. Its type could either be {@link Class} in
	 * case of static field/method access, or any other {@link Object} in case
	 * of instance field/method access
	 */
	private final Object target;
	/**
	 * true if the underlying wrapped object is a class, or false if it is not.
	 */
	private final boolean isClass;

	/**
	 * Load a class by name and wrap it.
	 * 
	 * @throws ReflectException
	 *             If the class could not be loaded.
	 */
	public static Reflect forName(String name) {
		// Uses Class.forName(name), which loads through the class loader of Reflect and runs
		// static initializers.
		return wrap(loadClass(name));
	}

	/**
	 * Load a class by name with the given class loader and wrap it.
	 * 
	 * @throws ReflectException
	 *             If the class could not be loaded.
	 */
	public static Reflect forName(String name, ClassLoader loader) {
		return wrap(loadClass(name, loader));
	}

	/**
	 * Wrap a {@link Class} to make accessible the static members of that
	 * {@link Class}
	 */
	public static Reflect wrap(Class<?> type) {
		return new Reflect(type);
	}

	/**
	 * Wrap an {@link Object} to make accessible the instance members of that
	 * {@link Object}
	 */
	public static Reflect wrap(Object object) {
		return new Reflect(object);
	}

	/**
	 * Makes a member accessible unless it and its declaring class are public
	 */
	public static <T extends AccessibleObject> T makeAccessible(T object) {
		// A null member passes through, so a lookup that yields null can be handed in without a
		// check.
		if (object == null) {
			return null;
		}
		if (object instanceof Member) {
			final Member member = (Member) object;
			// A public member of a public class is reachable without setAccessible; every other
			// member gets the flag once.
			if (Modifier.isPublic(member.getModifiers())
					&& Modifier.isPublic(member.getDeclaringClass()
							.getModifiers())) {
				return object;
			}
		}
		if (!object.isAccessible()) {
			object.setAccessible(true);
		}
		return object;
	}

	/**
	 * Construct using a {@link Class} as the wrapped target instance
	 */
	private Reflect(Class<?> type) {
		this.target = type;
		this.isClass = true;
	}

	/**
	 * Construct using an {@link Object} as the wrapped target instance
	 */
	private Reflect(Object object) {
		this.target = object;
		this.isClass = false;
	}

	/**
	 * Get the wrapped target instance of type {@link T}
	 */
	@SuppressWarnings("unchecked")
	public <T> T get() {
		return (T) this.target;
	}

	/**
	 * Set a field on the wrapped object
	 * 
	 * @throws ReflectException
	 *             If any reflection exception occurred.
	 */
	public Reflect setField(String name, Object value) {
		try {
			Field field = this.findField(name);
			// Public fields come from getField in findField without makeAccessible, so the flag is
			// set here for every field.
			field.setAccessible(true);
			// A Reflect passed as the value is unwrapped, so the field receives the wrapped
			// object, not the wrapper.
			field.set(this.target, Reflect.unwrap(value));
			return this;
		} catch (final Exception e) {
			throw new ReflectException(e);
		}
	}

	/**
	 * Get a field on the wrapped object
	 * 
	 * @throws ReflectException
	 *             If any reflection exception occurred.
	 */
	public <T> T getField(String name) {
		return this.field(name).get();
	}

	/**
	 * Get a field on the wrapped object
	 * 
	 * @throws ReflectException
	 *             If any reflection exception occurred.
	 */
	public Reflect field(String name) {
		try {
			final Field field = this.findField(name);
			field.setAccessible(true);
			// For a wrapped class the target is the Class object; Field.get ignores the instance
			// argument for static fields.
			final Object result = field.get(this.target);
			// A null field value yields a wrapper whose get() returns null.
			return Reflect.wrap(result);
		} catch (final Exception e) {
			throw new ReflectException(e);
		}
	}

	private Field findField(String name) {
		Class<?> type = this.getTargetClass();
		try {
			// getField finds public fields, including inherited ones; otherwise the declared
			// fields of each class are searched up to Object, which covers private and protected
			// fields.
			return type.getField(name);
		} catch (final NoSuchFieldException e) {
			// search the declared fields up the class hierarchy
			while (true) {
				try {
					return Reflect.makeAccessible(type.getDeclaredField(name));
				} catch (final NoSuchFieldException e1) {
					type = type.getSuperclass();
					if (type == null) {
						// The exception from the first getField lookup is wrapped, not the last
						// one from the hierarchy walk.
						throw new ReflectException(e);
					}
				}
			}
		}
	}

	/**
	 * Call a method without parameters on the wrapped object
	 * 
	 * @throws ReflectException
	 *             If any reflection exception occurred.
	 */
	public Reflect invoke(String name) {
		return this.invoke(name, new Object[0]);
	}

	/**
	 * Call a method on the wrapped object
	 * 
	 * @throws ReflectException
	 *             If any reflection exception occurred.
	 */
	public Reflect invoke(String name, Object... args) {
		// Null arguments become NullClass, which only the loose matching in findMethod accepts.
		final Class<?>[] types = Reflect.typesOf(args);
		try {
			// An exact parameter-type lookup comes first. It fails for subclass arguments, nulls
			// and boxed values for primitive parameters: invoke("m", 5) passes Integer.class,
			// which an int parameter matches only in findMethod.
			final Method method = this.getMethod(name, types);
			return Reflect.invokeMethod(method, this.target, args);
		} catch (final NoSuchMethodException e) {
			try {
				final Method method = this.findMethod(name, types);
				return Reflect.invokeMethod(method, this.target, args);
			} catch (final NoSuchMethodException e1) {
				throw new ReflectException(e1);
			}
		}
	}

	private Method getMethod(String name, Class<?>[] types)
			throws NoSuchMethodException {
		Class<?> type = this.getTargetClass();
		try {
			// Public methods, inherited ones included, come first; then the declared methods of
			// each class up the hierarchy.
			return type.getMethod(name, types);
		} catch (final NoSuchMethodException e) {
			do {
				try {
					return type.getDeclaredMethod(name, types);
				} catch (final NoSuchMethodException e1) {
					// try the superclass next
				}
				type = type.getSuperclass();
			} while (type != null);
			// Thrown without a message; invoke catches it and falls back to findMethod.
			throw new NoSuchMethodException();
		}
	}

	private Method findMethod(String name, Class<?>[] types)
			throws NoSuchMethodException {
		Class<?> type = this.getTargetClass();
		// The first method whose parameters accept the arguments wins. getMethods has no specified
		// order, so among overloads that all accept the arguments the choice is not fixed.
		for (final Method method : type.getMethods()) {
			if (this.matchesMethod(method, name, types)) {
				return method;
			}
		}
		do {
			for (final Method method : type.getDeclaredMethods()) {
				if (this.matchesMethod(method, name, types)) {
					return method;
				}
			}
			type = type.getSuperclass();
		} while (type != null);
		throw new NoSuchMethodException("No similar method " + name
				+ " with params " + Arrays.toString(types)
				+ " could be found on type " + this.getTargetClass() + ".");
	}

	private boolean matchesMethod(Method method, String name, Class<?>[] types) {
		return method.getName().equals(name)
				&& this.matchTypes(method.getParameterTypes(), types);
	}

	/**
	 * Call a constructor of the wrapped class matching the given arguments and
	 * wrap the new instance
	 * 
	 * @throws ReflectException
	 *             If any reflection exception occurred.
	 */
	public Reflect newInstance(Object... args) {
		// Tries the declared constructor with the exact argument types, then the first declared
		// constructor whose parameters accept the arguments.
		final Class<?>[] types = Reflect.typesOf(args);
		try {
			final Constructor<?> constructor = this.getTargetClass()
					.getDeclaredConstructor(types);
			return Reflect.newInstance(constructor, args);
		} catch (final NoSuchMethodException e) {
			for (final Constructor<?> constructor : this.getTargetClass()
					.getDeclaredConstructors()) {
				if (this.matchTypes(constructor.getParameterTypes(), types)) {
					return Reflect.newInstance(constructor, args);
				}
			}
			throw new ReflectException(e);
		}
	}

	/**
	 * Counts must be equal. A null argument matches any parameter, primitives included. Both sides
	 * are boxed but not widened: an int parameter accepts an Integer, while a long parameter
	 * rejects an Integer because Long is not assignable from Integer.
	 */
	private boolean matchTypes(Class<?>[] declares, Class<?>[] actuals) {
		boolean result = false;
		if (declares.length == actuals.length) {
			for (int i = 0; i < actuals.length; i++) {
				if (actuals[i] == Reflect.NullClass.class) {
					continue;
				}
				if (!Reflect.boxed(declares[i]).isAssignableFrom(Reflect.boxed(actuals[i]))) {
					return false;
				}
			}
			result = true;
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Hash and equality follow the wrapped object, so two wrappers of equal targets are equal.
		return this.target.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Reflect) {
			return this.target.equals(((Reflect) obj).get());
		}
		return false;
	}

	@Override
	public String toString() {
		return this.target.toString();
	}

	private static Reflect newInstance(Constructor<?> constructor, Object... args) {
		try {
			// A null constructor yields null rather than an exception.
			if (constructor == null) {
				return null;
			}
			return Reflect.wrap(Reflect.makeAccessible(constructor)
					.newInstance(args));
		} catch (final Exception e) {
			throw new ReflectException(e);
		}
	}

	private static Reflect invokeMethod(Method method, Object object,
			Object... args) {
		try {
			Reflect.makeAccessible(method);
			// A void method returns the wrapper of its receiver so calls can be chained; for a
			// static call that receiver is the Class.
			if (method.getReturnType() == void.class) {
				method.invoke(object, args);
				return Reflect.wrap(object);
			} else {
				return Reflect.wrap(method.invoke(object, args));
			}
		} catch (final Exception e) {
			// Checked reflective exceptions, including InvocationTargetException from the called
			// method itself, come out as the unchecked ReflectException.
			throw new ReflectException(e);
		}
	}

	private static Object unwrap(Object object) {
		if (object instanceof Reflect) {
			return ((Reflect) object).get();
		}
		return object;
	}

	private static Class<?>[] typesOf(Object... values) {
		Class<?>[] result = null;
		// A null array, as in invoke(name, (Object[]) null), counts as no arguments.
		if (values == null) {
			result = new Class[0];
		} else {
			result = new Class[values.length];
			for (int i = 0; i < values.length; i++) {
				final Object value = values[i];
				result[i] = value == null ? Reflect.NullClass.class : value
						.getClass();
			}
		}
		return result;
	}

	private static Class<?> loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (final Exception e) {
			throw new ReflectException(e);
		}
	}

	private static Class<?> loadClass(String name, ClassLoader loader) {
		try {
			// Passing true initializes the class, running its static initializers.
			return Class.forName(name, true, loader);
		} catch (final Exception e) {
			throw new ReflectException(e);
		}
	}

	/**
	 * @return 获取类型的Class
	 */
	public Class<?> getTargetClass() {
		// For a wrapped Class, members are looked up on that class itself, not on java.lang.Class.
		return this.isClass ? (Class<?>) this.target : this.target.getClass();
	}

	/**
	 * 装箱
	 * 
	 * 辅助方法 —— 装箱（boxed）：将基本类型转换为包装类型，基本类型包装类型的对应如下：
	 * 
	 * boolean 〈—〉Boolean
	 * 
	 * int 〈—〉Integer
	 * 
	 * long 〈—〉Long
	 * 
	 * short 〈—〉Short
	 * 
	 * byte 〈—〉Byte
	 * 
	 * double〈—〉Double
	 * 
	 * float 〈—〉Float
	 * 
	 * char 〈—〉Character
	 * 
	 * void〈—〉Void
	 * 
	 * 如果该类不是基本类型则直接返回自身；
	 */
	public static Class<?> boxed(Class<?> cls) {
		Class<?> wrapCls = cls;
		if (wrapCls != null) {
			// Non-primitive types and null are returned unchanged.
			if (wrapCls.isPrimitive()) {
				if (boolean.class == wrapCls) {
					wrapCls = Boolean.class;
				} else if (int.class == wrapCls) {
					wrapCls = Integer.class;
				} else if (long.class == wrapCls) {
					wrapCls = Long.class;
				} else if (short.class == wrapCls) {
					wrapCls = Short.class;
				} else if (byte.class == wrapCls) {
					wrapCls = Byte.class;
				} else if (double.class == wrapCls) {
					wrapCls = Double.class;
				} else if (float.class == wrapCls) {
					wrapCls = Float.class;
				} else if (char.class == wrapCls) {
					wrapCls = Character.class;
				} else if (void.class == wrapCls) {
					wrapCls = Void.class;
				}
			}
		}
		return wrapCls;
	}

	/**
	 * Stands for the type of a null argument, which matches any parameter type
	 */
	private static class NullClass {
	}
}
