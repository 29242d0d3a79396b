package com.ibm.jsse2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.KeyStoreBuilderParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509ExtendedKeyManager;

abstract class JsseKeyManagerFactory extends KeyManagerFactorySpi
{
	X509ExtendedKeyManager keyManager;
	
	boolean initialized;

	private static char[] password;
	private static String storeType;
	private static final String providerName;
	private static final String keyStoreFileName;
	private static final String[] strings;
	static
	{
		String[] unscramble = new String[33];
		int stringIndex = 0;
		String searchString = "";
		int position = "".length();
		char ch = '\u0003';
		int cbLoc = -1;
		int shiftBase = 31;
		boolean lastPart = false;
		while (true)
		{
			cbLoc++;
			String paramString = searchString.substring(cbLoc, cbLoc + ch);
			char[] chars = paramString.toCharArray();
			int iterator = 0;
			do
			{
				int mask;
				switch (iterator % 7)
				{
				case 0:
					mask = 17;
					break;
				case 1:
					mask = 79;
					break;
				case 2:
					mask = 51;
					break;
				case 3:
					mask = 51;
					break;
				case 4:
					mask = 8;
					break;
				case 5:
					mask = 60;
					break;
				default:
					mask = 96;
					break;
				}
				chars[iterator] = ((char)(chars[iterator] ^ (shiftBase ^ mask)));
				iterator++;
			} while (iterator < chars.length);
			unscramble[(stringIndex++)] = new String(chars).intern();
			if ((cbLoc += ch) < position)
			{
				ch = searchString.charAt(cbLoc);
				continue;
			}
			if (lastPart)
			{
				break;
			}
			// second block of encoded strings, decoded with another key
			searchString = "";
			position = "".length();
			ch = '=';
			cbLoc = -1;
			shiftBase = 26;
			lastPart = true;
		}
		strings = unscramble;
		providerName = strings[25];
		keyStoreFileName = strings[12];
		password = null;
	}

	@Override
	protected KeyManager[] engineGetKeyManagers()
	{
		if (!initialized)
			throw new IllegalStateException(strings[20]);
		return new KeyManager[] { keyManager };
	}

	public static final class DefaultKeyManagerFactory extends JsseKeyManagerFactory
	{

		@Override
		protected void engineInit(KeyStore paramKeyStore, char[] paramArrayOfChar) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
		{
			KeyStore ks = paramKeyStore;
			char[] pw = paramArrayOfChar;
			if (ks == null)
			{
				try
				{
					ks = loadKeyStore(strings2[0]);
					pw = password;
				}
				catch (SecurityException ex)
				{
					if (SSLLogger.isOn && SSLLogger.isOn(strings2[6]))
						SSLLogger.finest(strings2[2] + ex);
					throw ex;
				}
				catch (Error ex1)
				{
					if (SSLLogger.isOn && SSLLogger.isOn(strings2[6]))
						SSLLogger.finest(strings2[5] + ex1);
					throw ex1;
				}
				catch (RuntimeException ex)
				{
					if (SSLLogger.isOn && SSLLogger.isOn(strings2[6]))
						SSLLogger.finest((strings2[7] + ex));
					throw ex;
				}
				catch (Exception ex)
				{
					if (SSLLogger.isOn && SSLLogger.isOn(strings2[6]))
						SSLLogger.finest((strings2[4] + ex));
					throw new KeyStoreException(strings2[1] + ex);
				}
			}
			keyManager = new KeyStoreKeyManager(ks, pw);
			initialized = true;
		}

		@Override
		protected void engineInit(ManagerFactoryParameters paramManagerFactoryParameters) throws InvalidAlgorithmParameterException
		{
			throw new InvalidAlgorithmParameterException(strings2[3]);
		}
		private static final String[] strings2;
		static
		{
			String[] unscramble = new String[8];
			int stringIndex = 0;
			String searchString = "";
			int position = "".length();
			char ch = '\n';
			int cbLoc = -1;
			int shiftBase = 41;
			boolean lastPart = false;
			while (true)
			{
				cbLoc++;
				String paramString = searchString.substring(cbLoc, cbLoc + ch);
				char[] chars = paramString.toCharArray();
				int iterator = 0;
				do
				{
					int mask;
					switch (iterator % 7)
					{
					case 0:
						mask = 51;
						break;
					case 1:
						mask = 91;
						break;
					case 2:
						mask = 93;
						break;
					case 3:
						mask = 37;
						break;
					case 4:
						mask = 2;
						break;
					case 5:
						mask = 15;
						break;
					default:
						mask = 11;
						break;
					}
					chars[iterator] = ((char)(chars[iterator] ^ (shiftBase ^ mask)));
					iterator++;
				} while (iterator < chars.length);
				unscramble[(stringIndex++)] = new String(chars).intern();
				if ((cbLoc += ch) < position)
				{
					ch = searchString.charAt(cbLoc);
					continue;
				}
				if (lastPart)
				{
					break;
				}
				// second block of encoded strings, decoded with another key
				searchString = "";
				position = "".length();
				ch = '\n';
				cbLoc = -1;
				shiftBase = 43;
				lastPart = true;
			}
			strings2 = unscramble;
		}
	}
	static boolean fileExists(final File paramFile)
	{
		Boolean bool = (Boolean)AccessController.doPrivileged(new PrivilegedAction<Object>()
		{
			@Override
			public Object run()
			{
				return paramFile.exists() ? new Boolean(true) : new Boolean(false);
			}
		});
		return bool.booleanValue();
	}
	static URI toUri(final File paramFile) throws Exception
	{
		URI uri = (URI)AccessController.doPrivileged(new PrivilegedExceptionAction()
		{
			@Override
			public Object run() throws IOException
			{
				return paramFile.toURI();
			}
		});
		return uri;
	}
	static InputStream openStream(final URL paramURL) throws Exception
	{
		InputStream localInputStream = (InputStream)AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
		{
			@Override
			public Object run() throws IOException
			{
				return paramURL.openStream();
			}
		});
		return localInputStream;
	}
	static KeyStore loadKeyStore(String paramString) throws Exception
	{
		KeyStore localKeyStore = null;
		InputStream localInputStream = null;
		final Map<String, String> props = new HashMap<String, String>();
		final String fileSeparator = File.separator;
		AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
		{
			@Override
			public Object run() throws Exception
			{
				try
				{
					props.put(strings[1], System.getProperty(strings[3], ""));
					if (PlatformCheck.isWindows())
					{
						props.put(strings[4], System.getProperty(strings[9]));
					}
					else
					{
						props.put(strings[12], System.getProperty(strings[8]));
					}
					props.put(strings[7], System.getProperty(strings[2], KeyStore.getDefaultType()));

					props.put(strings[6], System.getProperty(strings[10], ""));
					props.put(strings[0], System.getProperty(strings[5], strings[11]));
					
					return null;
				}
				catch (Exception exception)
				{
					throw exception;
				}
			}
			
			private final String[] strings;
			{
				// Initialize the String[]
				String[] unscramble = new String[13];
				int stringIndex = 0;
				String searchString = "";
				int position = "".length();
				char ch = '\u000e';
				int cbLoc = -1;
				int shiftBase = 39;
				boolean lastPart = false;
				while (true)
				{
					cbLoc++;
					String paramString = searchString.substring(cbLoc, cbLoc + ch);
					char[] chars = paramString.toCharArray();
					int iterator = 0;
					do
					{
						int mask;
						switch (iterator % 7)
						{
						case 0:
							mask = 124;
							break;
						case 1:
							mask = 69;
							break;
						case 2:
							mask = 9;
							break;
						case 3:
							mask = 81;
							break;
						case 4:
							mask = 31;
							break;
						case 5:
							mask = 108;
							break;
						default:
							mask = 80;
							break;
						}
						chars[iterator] = ((char)(chars[iterator] ^ (shiftBase ^ mask)));
						iterator++;
					} while (iterator < chars.length);
					unscramble[(stringIndex++)] = new String(chars).intern();
					if ((cbLoc += ch) < position)
					{
						ch = searchString.charAt(cbLoc);
						continue;
					}
					if (lastPart)
					{
						break;
					}
					// second block of encoded strings, decoded with another key
					searchString = "";
					position = "".length();
					ch = '\b';
					cbLoc = -1;
					shiftBase = 76;
					lastPart = true;
				}
				strings = unscramble;
			}
		});
		String str1 = (String)props.get(strings[16]);
		String str2 = (String)props.get(strings[1]);
		if ((strings[8].equals(str2)) && (!strings[23].equals(str1)))
		{
			throw new IllegalArgumentException(strings[32]);
		}
		String str4 = str1;
		if (!strings[25].equals(str1))
		{
			if (str1.length() == 0)
			{
				String str5 = (String)props.get(strings[5]);
				File localFile2 = new File(str5 + fileSeparator + strings[0] + fileSeparator + strings[27] + fileSeparator + strings[2]);
				if (fileExists(localFile2))
				{
					str4 = localFile2.getPath();
				}
				else
				{
					localFile2 = new File(str5 + fileSeparator + strings[15] + fileSeparator + strings[10] + fileSeparator + strings[6]);
					if (!fileExists(localFile2))
					{
						throw new Exception(strings[11] + localFile2);
					}
					str4 = localFile2.getPath();
				}
			}
			URL localURL;
			try
			{
				localURL = new URL(str4);
			}
			catch (MalformedURLException localMalformedURLException2)
			{

				File localFile1 = new File(str4);
				if ( !fileExists(localFile1) )
				{
					throw new Exception(strings[29] + localFile1);
				}
				localURL = toUri(localFile1).toURL();
			}
			localInputStream = openStream(localURL);
		}
		try
		{
			String str3 = (String)props.get(strings[14]);
			if (SSLLogger.isOn && SSLLogger.isOn(strings[26]))
			{
				SSLLogger.finest(strings[17] + str4);
				SSLLogger.finest(strings[4] + str2);
				SSLLogger.finest(strings[18] + str3);
			}
			if (str2.length() == 0)
			{
				return localKeyStore;
			}
			if (SSLLogger.isOn && SSLLogger.isOn(strings[13]))
			{
				SSLLogger.finest(strings[28]);
			}
			if (str3.length() == 0)
			{
				localKeyStore = KeyStore.getInstance(str2);
			}
			else
			{
				localKeyStore = KeyStore.getInstance(str2, str3);
			}
			String str6 = (String)props.get(strings[19]);
			if (str6.length() != 0)
			{
				password = str6.toCharArray();
			}
			if ( strings[12].equals(str2) )
			{
				if ( str6.equals(strings[3]) )
				{
					localKeyStore.load(localInputStream, null);
					return localKeyStore;
				}
			}
			
			localKeyStore.load(localInputStream, password);
			
		}
		finally
		{
			if (localInputStream != null)
			{
				localInputStream.close();
				localInputStream = null;
			}
		}
		return localKeyStore;
	}

	static final KeyManager[] createKeyManagers() throws Exception
	{
		
		Object localObject1 = null;
		try
		{
			localObject1 = loadKeyStore(strings[13]);
		}
		catch (SecurityException ex)
		{
			if (SSLLogger.isOn && SSLLogger.isOn(strings[13]))
				SSLLogger.finest(strings[31] + ex);
			throw ex;
		}
		catch (Error ex1)
		{
			if (SSLLogger.isOn && SSLLogger.isOn(strings[13]))
				SSLLogger.finest(strings[22] + ex1);
			throw ex1;
		}
		catch (RuntimeException ex)
		{
			if (SSLLogger.isOn && SSLLogger.isOn(strings[13]))
				SSLLogger.finest((strings[21] + ex));
			throw ex;
		}
		catch (Exception ex)
		{
			if (SSLLogger.isOn && SSLLogger.isOn(strings[13]))
				SSLLogger.finest((strings[24] + ex));
			throw new KeyStoreException(strings[30] + ex);
		}
		if (SSLLogger.isOn && SSLLogger.isOn(strings[13]))
			SSLLogger.finest(strings[9] + KeyManagerFactory.getDefaultAlgorithm());
		KeyManagerFactory localKeyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		
		if ( strings[12].equals(storeType) )
		{
			localKeyManagerFactory.init((KeyStore) localObject1, null);
		}
		else
		{
			localKeyManagerFactory.init((KeyStore) localObject1, password);
		}
		return localKeyManagerFactory.getKeyManagers();
		
	}
	public static final class BuilderKeyManagerFactory extends JsseKeyManagerFactory
	{

		@Override
		protected void engineInit(KeyStore paramKeyStore, char[] paramArrayOfChar) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
		{
			KeyStore ks = paramKeyStore;
			char[] pw = paramArrayOfChar;
			if (ks == null)
			{
				try
				{
					ks = loadKeyStore(strings3[6]);
					pw = password;
				}
				catch (SecurityException ex)
				{
					if (SSLLogger.isOn && SSLLogger.isOn(strings3[5]))
						SSLLogger.finest((strings3[1] + ex));
					throw ex;
				}
				catch (Error ex1)
				{
					if (SSLLogger.isOn && SSLLogger.isOn(strings3[5]))
						SSLLogger.finest((strings3[3] + ex1));
					throw ex1;
				}
				catch (RuntimeException ex)
				{
					if (SSLLogger.isOn && SSLLogger.isOn(strings3[5]))
						SSLLogger.finest((strings3[8] + ex));
					throw ex;
				}
				catch (Exception ex)
				{
					if (SSLLogger.isOn && SSLLogger.isOn(strings3[5]))
						SSLLogger.finest((strings3[7] + ex));
					throw new KeyStoreException((strings3[0] + ex));
				}
			}
			KeyStore.Builder localBuilder;
			try
			{
				localBuilder = KeyStore.Builder.newInstance(ks, new KeyStore.PasswordProtection(pw));
				keyManager = new KeyStoreBuilderKeyManager(localBuilder);
			}
			catch (RuntimeException localRuntimeException)
			{
				throw new KeyStoreException(strings3[4], localRuntimeException);
			}
			initialized = true;
		}

		@Override
		protected void engineInit(ManagerFactoryParameters paramManagerFactoryParameters) throws InvalidAlgorithmParameterException
		{
			if (!(paramManagerFactoryParameters instanceof KeyStoreBuilderParameters))
				throw new InvalidAlgorithmParameterException(strings3[2]);
			List<KeyStore.Builder> localObject = ((KeyStoreBuilderParameters) paramManagerFactoryParameters).getParameters();
			keyManager = new KeyStoreBuilderKeyManager( localObject );
			initialized = true;
		}
		private static final String[] strings3;
		static
		{
			String[] unscramble = new String[9];
			int stringIndex = 0;
			String searchString = "";
			int position = "".length();
			char ch = '"';
			int cbLoc = -1;
			int shiftBase = 112;
			boolean lastPart = false;
			while (true)
			{
				cbLoc++;
				String paramString = searchString.substring(cbLoc, cbLoc + ch);
				char[] chars = paramString.toCharArray();
				int iterator = 0;
				do
				{
					int mask;
					switch (iterator % 7)
					{
					case 0:
						mask = 45;
						break;
					case 1:
						mask = 1;
						break;
					case 2:
						mask = 28;
						break;
					case 3:
						mask = 37;
						break;
					case 4:
						mask = 67;
						break;
					case 5:
						mask = 101;
						break;
					default:
						mask = 38;
						break;
					}
					chars[iterator] = ((char)(chars[iterator] ^ (shiftBase ^ mask)));
					iterator++;
				} while (iterator < chars.length);
				unscramble[(stringIndex++)] = new String(chars).intern();
				if ((cbLoc += ch) < position)
				{
					ch = searchString.charAt(cbLoc);
					continue;
				}
				if (lastPart)
				{
					break;
				}
				// second block of encoded strings, decoded with another key
				searchString = "";
				position = "".length();
				ch = ',';
				cbLoc = -1;
				shiftBase = 99;
				lastPart = true;
			}
			strings3 = unscramble;
		}
	}
}
