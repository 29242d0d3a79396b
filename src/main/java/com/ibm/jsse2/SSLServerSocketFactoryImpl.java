/*
 * Creates SSLServerSocketImpl instances bound to one context, passing through the port, backlog
 * and bind address, and reports the names of the cipher suites in the strong and default lists.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Makes the server sockets of a context.
 */
final class SSLServerSocketFactoryImpl extends SSLServerSocketFactory
{
	private final SSLContextImpl context;
	
	
	SSLServerSocketFactoryImpl(SSLContextImpl context)
	{
		this.context = context;
	}
	
	
	@Override
	public ServerSocket createServerSocket() throws IOException
	{
		return new SSLServerSocketImpl(context);
	}
	
	
	@Override
	public ServerSocket createServerSocket(int port) throws IOException
	{
		// The backlog defaults to 50 and the bind address to null.
		return new SSLServerSocketImpl(context, port, 50, null);
	}
	
	
	@Override
	public ServerSocket createServerSocket(int port, int backlog) throws IOException
	{
		return new SSLServerSocketImpl(context, port, backlog, null);
	}
	
	
	@Override
	public ServerSocket createServerSocket(int port, int backlog,
			InetAddress address) throws IOException
	{
		return new SSLServerSocketImpl(context, port, backlog, address);
	}
	
	
	@Override
	public String[] getDefaultCipherSuites()
	{
		// Default suites come from the strong list, while the supported names come from the
		// default list.
		return CipherSuiteList.getStrong().getNames();
	}
	
	
	@Override
	public String[] getSupportedCipherSuites()
	{
		return CipherSuiteList.getDefault().getNames();
	}
}
