package com.mivorio.dev27966.app206587;

/**
 * Empty placeholder class.
 */
public final class Placeholder {
}
