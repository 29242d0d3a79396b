/*
 * Builds client SSLSocketImpl instances that all share this factory's context. The host-name
 * variants let the socket connect itself and keep the name as its peer host; the InetAddress
 * variants build an unconnected socket and then bind and connect it, so doneConnect fills the peer
 * host from the remote address. The layering variant wraps a socket that is already connected.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Makes the client sockets of a context.
 */
final class SSLSocketFactoryImpl extends SSLSocketFactory
{
	private final SSLContextImpl context;
	
	
	SSLSocketFactoryImpl(SSLContextImpl context)
	{
		this.context = context;
	}
	
	
	@Override
	public Socket createSocket() throws IOException
	{
		return new SSLSocketImpl(context);
	}
	
	
	@Override
	public Socket createSocket(String host, int port) throws IOException
	{
		// No local address, so the constructor skips bind.
		return new SSLSocketImpl(context, host, port, null, 0);
	}
	
	
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose)
			throws IOException
	{
		return new SSLSocketImpl(context, s, host, port, autoClose);
	}
	
	
	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException
	{
		// Delegates with no local address, so the four-argument version skips bind.
		return createSocket(address, port, null, 0);
	}
	
	
	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress,
			int localPort) throws IOException
	{
		return new SSLSocketImpl(context, host, port, localAddress, localPort);
	}
	
	
	@Override
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException
	{
		SSLSocketImpl socket = new SSLSocketImpl(context);
		if (localAddress != null) {
			// Bind must precede connect; with a null local address the system picks the local
			// address and port.
			socket.bind(new InetSocketAddress(localAddress, localPort));
		}
		socket.connect(new InetSocketAddress(address, port));
		return socket;
	}
	
	
	@Override
	public String[] getDefaultCipherSuites()
	{
		// The same strong list new sockets enable, while supported suites come from the default
		// list.
		return CipherSuiteList.getStrong().getNames();
	}
	
	
	@Override
	public String[] getSupportedCipherSuites()
	{
		return CipherSuiteList.getDefault().getNames();
	}
}
