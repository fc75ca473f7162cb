/*
 * Keeps one process-wide, ordered list of message interceptors, reached through getInstance, where
 * callers append entries, remove them, count them and read them by position or at either end.
 */
package com.quatelin.mdcclient.framework.extensions.msginterceptor;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;

import java.util.LinkedList;

public class MsgInterceptorList {

	private LinkedList<AbstractMessageInterceptor> m_InterceptorList;
	private static MsgInterceptorList m_Instance;

	private MsgInterceptorList(MainAnchorPoint ap) {
		m_InterceptorList = new LinkedList<AbstractMessageInterceptor>();
	}

	/**
	 * Later calls return the first instance and ignore their argument; the constructor does not
	 * use the argument either.
	 */
	public static MsgInterceptorList getInstance(MainAnchorPoint ap) {
		if (m_Instance == null)
			m_Instance = new MsgInterceptorList(ap);
		return m_Instance;
	}

	public void addInterceptorToList(AbstractMessageInterceptor interceptor) {
		m_InterceptorList.add(interceptor);
	}

	/**
	 * On an empty list, getLast and getFirst throw NoSuchElementException.
	 */
	public AbstractMessageInterceptor getLastInterceptor() {
		return m_InterceptorList.getLast();
	}

	public AbstractMessageInterceptor getFirstInterceptor() {
		return m_InterceptorList.getFirst();
	}

	/**
	 * Positions are zero-based; an index outside 0 to size minus 1 throws
	 * IndexOutOfBoundsException.
	 */
	public AbstractMessageInterceptor getInterceptorAtPostion(int i) {
		return m_InterceptorList.get(i);
	}

	public void removeInterceptor(AbstractMessageInterceptor interceptor) throws WirelessClientException {

		// The add method does not reject duplicates, and contains and remove match by equals, so
		// remove takes out only the first matching entry.
		if (!m_InterceptorList.contains(interceptor))
			throw new WirelessClientException("Message Interceptor: " + interceptor.getClass().getSimpleName()
					+ " is not an installed interceptor");

		m_InterceptorList.remove(interceptor);
	}

	public int getNumberOfMsgInterceptorsInstalled() {
		return m_InterceptorList.size();
	}

	public int getPositionForInterceptor(int interceptorPriority) {

		if (m_InterceptorList.size() == 0)
			return 0; // nothing to compare, so just return

		return 0;
	}
}
