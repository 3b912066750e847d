package com.mivorio.dev27966.app206587;

/**
 * Empty singleton.
 */
public final class SingletonTwo {

	/** SingletonHolder is loaded on the first access to SingletonHolder.INSTANCE, not before. */
    static final class SingletonHolder {
        public static final SingletonTwo INSTANCE = new SingletonTwo();
    }

	/**
	 * Private constructor, so SingletonHolder.INSTANCE is the only instance ever created.
	 */
	private SingletonTwo() {
	}
}
