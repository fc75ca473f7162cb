/*
 * Pairs an interceptor with an integer priority, both set once at construction and only read
 * afterwards, with no range or null checks.
 */
package com.quatelin.mdcclient.framework.extensions.msginterceptor;

public class MsgInterceptorListItem {

	private int m_Priority;
	private AbstractMessageInterceptor m_MsgInterceptor;

	public MsgInterceptorListItem(int priority, AbstractMessageInterceptor msgInterceptor) {
		m_Priority = priority;
		m_MsgInterceptor = msgInterceptor;

	}

	public int getPriority() {
		return m_Priority;
	}

	public AbstractMessageInterceptor getMsgInterceptor() {
		return m_MsgInterceptor;
	}
}
