package com.quatelin.mdcclient.lib.utils;

/**
 * Package-local runtime exception; within this package it shadows java.lang.UnsupportedOperationException.
 */
class UnsupportedOperationException extends RuntimeException {
	/**
	 * A fixed serial version keeps the serialized form stable across recompiles.
	 */
	private static final long serialVersionUID = -4044939669982610626L;
}
