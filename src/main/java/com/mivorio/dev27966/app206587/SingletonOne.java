package com.mivorio.dev27966.app206587;

/**
 * Empty singleton.
 */
public final class SingletonOne {
	/** SingletonHolder is loaded on the first access to SingletonHolder.INSTANCE, not before. */
	static final class SingletonHolder {
		public static final SingletonOne INSTANCE = new SingletonOne();
	}

	/**
	 * Private constructor, so SingletonHolder.INSTANCE is the only instance ever created.
	 */
	private SingletonOne() {
	}
}
