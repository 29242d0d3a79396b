/*
 * Holds the settings each accepted connection starts with and hands them to a fresh SSLSocketImpl
 * in accept: client mode, client-auth level, session creation, enabled suites and protocols, and
 * SSL parameters. The settings are read at accept time, so a change affects only connections
 * accepted afterwards. Enabled protocols come from the context for the current mode and are
 * reloaded when the mode changes. Client authentication is one byte where 2 means needed and 1
 * wanted, so the need and want setters overwrite each other.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;

/**
 * The provider's SSL server socket: each accepted connection is an
 * SSLSocketImpl in server mode with the settings of this socket.
 */
final class SSLServerSocketImpl extends SSLServerSocket
{
	private final SSLContextImpl sslContext;
	private boolean clientMode;
	/**
	 * 0 none, 1 wanted, 2 needed; the latest need or want call decides, e.g.
	 * setNeedClientAuth(true) then setWantClientAuth(false) leaves 0.
	 */
	private byte clientAuth;
	private boolean enableSessionCreation = true;
	/**
	 * Starts as the strong list, not the default list that getSupportedCipherSuites reports.
	 */
	private CipherSuiteList enabledSuites = CipherSuiteList.getStrong();
	private ProtocolList enabledProtocols;
	/**
	 * Keeps the last object given to setSSLParameters; getSSLParameters reads back only its
	 * endpoint identification, server names and suite-order flag.
	 */
	private SSLParameters parameters = new SSLParameters();
	
	
	SSLServerSocketImpl(SSLContextImpl context) throws IOException
	{
		super();
		this.sslContext = context;
		// false asks the context for its server-side protocols, matching the initial clientMode of
		// false.
		enabledProtocols = new ProtocolList(context.getProtocols(false));
	}
	
	
	SSLServerSocketImpl(SSLContextImpl context, int port, int backlog,
			InetAddress address) throws IOException
	{
		super(port, backlog, address);
		this.sslContext = context;
		enabledProtocols = new ProtocolList(context.getProtocols(false));
	}
	
	
	@Override
	public Socket accept() throws IOException
	{
		// The socket is built before implAccept with references to the current lists; later
		// setters replace these fields and leave sockets already accepted unchanged.
		SSLSocketImpl s = new SSLSocketImpl(sslContext, clientMode, clientAuth,
				enableSessionCreation, enabledSuites, enabledProtocols);
		// implAccept blocks until a client connects and attaches the connection to s, after which
		// doneConnect can take its streams.
		implAccept(s);
		s.doneConnect();
		// Copies the merged parameters from getSSLParameters onto the new connection.
		s.setSSLParameters(getSSLParameters());
		return s;
	}
	
	
	@Override
	public String[] getEnabledCipherSuites()
	{
		return enabledSuites.getNames();
	}
	
	
	@Override
	public synchronized void setEnabledCipherSuites(String[] suites)
	{
		// Replaces the list rather than changing it, so accepted sockets keep the list they were
		// given.
		enabledSuites = new CipherSuiteList(suites);
	}
	
	
	@Override
	public String[] getSupportedCipherSuites()
	{
		return CipherSuiteList.getDefault().getNames();
	}
	
	
	@Override
	public String[] getSupportedProtocols()
	{
		return ProtocolList.select(true).getNames();
	}
	
	
	@Override
	public String[] getEnabledProtocols()
	{
		return enabledProtocols.getNames();
	}
	
	
	@Override
	public synchronized void setEnabledProtocols(String[] protocols)
	{
		enabledProtocols = new ProtocolList(protocols);
	}
	
	
	@Override
	public void setNeedClientAuth(boolean need)
	{
		// Clears any earlier want setting as well.
		clientAuth = need ? (byte) 2 : 0;
	}
	
	
	@Override
	public boolean getNeedClientAuth()
	{
		return clientAuth == 2;
	}
	
	
	@Override
	public void setWantClientAuth(boolean want)
	{
		clientAuth = want ? (byte) 1 : 0;
	}
	
	
	@Override
	public boolean getWantClientAuth()
	{
		return clientAuth == 1;
	}
	
	
	@Override
	public void setUseClientMode(boolean mode)
	{
		// Only a real change reloads protocols, so a repeated call keeps a list set with
		// setEnabledProtocols.
		if (clientMode != mode) {
			clientMode = mode;
			enabledProtocols = new ProtocolList(sslContext.getProtocols(mode));
		}
	}
	
	
	@Override
	public boolean getUseClientMode()
	{
		return clientMode;
	}
	
	
	@Override
	public void setEnableSessionCreation(boolean flag)
	{
		enableSessionCreation = flag;
	}
	
	
	@Override
	public boolean getEnableSessionCreation()
	{
		return enableSessionCreation;
	}
	
	
	@Override
	public synchronized SSLParameters getSSLParameters()
	{
		// Starts from the superclass's parameters and overlays three fields from the stored
		// object, which is a blank SSLParameters if setSSLParameters was never called.
		SSLParameters p = super.getSSLParameters();
		p.setEndpointIdentificationAlgorithm(parameters.getEndpointIdentificationAlgorithm());
		p.setServerNames(parameters.getServerNames());
		p.setUseCipherSuitesOrder(parameters.getUseCipherSuitesOrder());
		return p;
	}
	
	
	@Override
	public synchronized void setSSLParameters(SSLParameters p)
	{
		super.setSSLParameters(p);
		parameters = p;
	}
	
	
	@Override
	public String toString()
	{
		return "[SSL: " + super.toString() + "]";
	}
}
