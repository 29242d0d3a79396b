package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Checks the key usage, extended key usage and critical extensions
 * of the end entity certificate of an X.509 chain.
 */
class CertificateChainChecker
{
  /**
   * Creates a new CertificateChainChecker for a particular
   * protocol and variant.
   *
   * <p>The variant parameter determines which checks are
   * performed.</p>
   *
   * @param protocol   the protocol to use
   * @param variant    the variant type to use
   *
   * @return           the checker created
   */
  static CertificateChainChecker create(String protocol, String variant)
  {
    return new CertificateChainChecker(protocol, variant);
  }

  /**
   * Checks the end entity certificate of the X.509 chain according
   * to the variant of this checker. Optionally, a further processed
   * critical extension is removed from the set of critical extensions
   * of the leaf certificate. Registered listeners are notified once
   * the checks have passed.
   *
   * <p>The algorithm parameter is used only by the variant that checks
   * the key usage required by an algorithm.</p>
   *
   * @param  chain             the chain of certificates to validate
   * @param  algorithm         the algorithm to use
   * @param  removeProcessedCriticalExtensions
   *                           controls the removal of processed
   *                           extensions
   *
   * @throws CertificateException
   *            if the variant is not supported or any
   *            CertificateException is thrown while
   *            processing the certificate
   *
   * @throws CertificateValidationException
   *            if any certificate check fails
   */
  void checkChain(
      X509Certificate[] chain,
      Object algorithm,
      boolean removeProcessedCriticalExtensions
    ) throws CertificateException
  {
    try
    {
      // No processing of the chain for this variant
      if(variant.equals(STRINGS[27])) return;

      // Critical extensions of the end entity certificate;
      // the checks remove the ones they process.
      Set<String> criticalExtensions = criticalExtensions(chain[0]);

      checks:
      for(;;)
      {
        if(variant.equals(STRINGS[44]))
        {
          checkKeyUsage(chain[0], (String)algorithm, criticalExtensions);
          break checks;
        }

        if(variant.equals(STRINGS[19]))
        {
          checkBaseCertificate(chain[0], criticalExtensions);
          break checks;
        }

        if(variant.equals(STRINGS[32]))
        {
          checkServerCertificate(chain[0], criticalExtensions);
          break checks;
        }

        if(variant.equals(STRINGS[22]))
        {
          checkServerCertificate(chain[0], criticalExtensions);
          break checks;
        }

        if(variant.equals(STRINGS[47]))
        {
          checkServerCertificate(chain[0], criticalExtensions);
          break checks;
        }

        if(variant.equals(STRINGS[46]))
        {
          checkClientCertificate(chain[0], criticalExtensions);
          break checks;
        }

        throw new CertificateException(STRINGS[56] + variant);
      }

      // Optionally refuse the critical extensions that no check processed
      if(removeProcessedCriticalExtensions)
      {
        removeUnsupportedExtensions(criticalExtensions);
        if(!criticalExtensions.isEmpty())
        {
          throw new CertificateException("Unsupported critical extensions: " + criticalExtensions);
        }
      }
    }
    catch (CertificateException e) { throw wrapException(e); }

    // Dispatch the checked chain to listeners
    for(ValidationListener v : ValidationListener.listeners)
    {
      v.chainChecked(variant, chain);
    }
  }


  //----------------------------------------------------------
  // Internal methods
  //

  /**
   * Private constructor
   *
   * @param protocol   the protocol to use
   * @param variant    the variant type to use
   */
  private CertificateChainChecker(
      String protocol,
      String variant
    )
  {
    this.protocol = protocol;
    this.variant = variant;
  }

  /**
   * Determine the set of critical extensions
   * in a supplied X.509 certificate.
   *
   * @param  cert  the X.509 certificate to subject to the check
   *
   * @return the set of critical extensions OIDs
   */
  private Set<String> criticalExtensions (X509Certificate cert)
  {
    Set<String> criticalExtensions = cert.getCriticalExtensionOIDs();
    if(criticalExtensions == null)
    {
      criticalExtensions = Collections.emptySet();
    }
    return criticalExtensions;
  }

  /**
   * Removes the extension handled by every check from the supplied
   * set of critical extensions, as returned by
   * {@link X509Certificate#getCriticalExtensionOIDs}
   *
   * @param  extensions the critical extensions
   */
  private void removeUnsupportedExtensions (Set<String> extensions)
    throws CertificateException
  {
    extensions.remove(STRINGS[45]);
  }

  /**
   * Checks whether the certificate has the extended key usage for
   * a particular OID, or else a second accepted usage. A certificate
   * without the extension passes.
   *
   * @param  cert        the X.509 certificate to subject to the check
   * @param  extensions  the critical extensions
   * @param  oid         the OID to look for
   *
   * @return {@code true} if the check passes
   *
   * @throws CertificateException
   *           if any certificate parsing problems occur
   */
  private boolean hasExtendedKeyUsage(
      X509Certificate cert,
      Set<String> extensions,
      String oid
    ) throws CertificateException
  {
    List<String> keyUsage = cert.getExtendedKeyUsage();
    if(keyUsage == null) return true;
    if(!keyUsage.contains(oid) && !keyUsage.contains(STRINGS[39]))
    {
      return false;
    }
    return true;
  }

  /**
   * Checks whether the certificate has the key usage bit set.
   * A certificate without the extension passes.
   *
   * @param cert        the X509 certificate to subject to the check
   * @param keyUsageBit the key valid key usage to look for
   *
   * @return {@code true} if the check passes
   *
   * @throws CertificateException
   *           if any certificate parsing problems occur
   */
  private boolean hasKeyUsageBit(X509Certificate cert, int keyUsageBit)
    throws CertificateException
  {
    boolean[] keyUsage = cert.getKeyUsage();
    if(keyUsage == null) return true;
    if(keyUsage.length <= keyUsageBit) return false;
    if(!keyUsage[keyUsageBit]) return false;
    return true;
  }

  /**
   * Checks the digital signature key usage, the extended key usage
   * and a further extension of the certificate.
   *
   * @param cert        the X.509 certificate to subject to the check
   * @param extensions  the critical extensions
   *
   * @throws CertificateException
   *           if the Certificate violated the extension rules
   */
  private void checkBaseCertificate(
      X509Certificate cert,
      Set<String> extensions
    ) throws CertificateException
  {
    if(!hasKeyUsageBit(cert, 0))
    {
      throw new CertificateValidationException(
                  STRINGS[9],
                  CertificateValidationException.INVALID_USAGE,
                  cert
                );
    }
    if(!hasExtendedKeyUsage(cert, extensions, STRINGS[34]))
    {
      throw new CertificateValidationException(
                  STRINGS[55],
                  CertificateValidationException.INVALID_USAGE,
                  cert
                );
    }

    if(!CertificateExtensionUtil.check(cert, STRINGS[12]))
    {
      throw new CertificateValidationException(
          STRINGS[26],
          CertificateValidationException.INVALID_USAGE,
          cert
        );
    }

    // Remove processed extensions from the set of critical extensions.
    extensions.remove(STRINGS[33]);
    extensions.remove(STRINGS[57]);
    extensions.remove(STRINGS[29]);
    removeUnsupportedExtensions(extensions);
  }

  /**
   * Checks the key usage bit required by the given algorithm, the
   * extended key usage and a further extension of the certificate.
   *
   * @param cert        the X.509 certificate to subject to the check
   * @param algState    the algorithm state that is being checked
   * @param extensions  the critical extensions
   *
   * @throws CertificateException if the algorithm is not supported
   *                              or the Certificate violated
   *                              the extension rules
   */
  private void checkKeyUsage(
      X509Certificate cert,
      String algState,
      Set<String> extensions
    ) throws CertificateException
  {
    if(keyEnciphermentAlgorithms.contains(algState))
    {
      if (!hasKeyUsageBit(cert, 2))
      {
        throw new CertificateValidationException(
            STRINGS[8],
            CertificateValidationException.INVALID_USAGE,
            cert
          );
      }
    }
    else if(signatureAlgorithms.contains(algState))
    {
      if(!hasKeyUsageBit(cert, 0))
      {
        throw new CertificateValidationException(
            STRINGS[9],
            CertificateValidationException.INVALID_USAGE,
            cert
          );
      }
    }
    else if(keyAgreementAlgorithms.contains(algState))
    {
      if(!hasKeyUsageBit(cert, 4))
      {
        throw new CertificateValidationException(
            STRINGS[50],
            CertificateValidationException.INVALID_USAGE,
            cert
          );
      }
    }
    else
    {
      throw new CertificateException(STRINGS[59] + algState);
    }

    // Any one of the three extended key usages is accepted
    if(!hasExtendedKeyUsage(cert, extensions, STRINGS[10])
        && !hasExtendedKeyUsage(cert, extensions, STRINGS[35])
        && !hasExtendedKeyUsage(cert, extensions, STRINGS[53]))
    {
      throw new CertificateValidationException(
          STRINGS[18],
          CertificateValidationException.INVALID_USAGE,
          cert
        );
    }

    if(!CertificateExtensionUtil.check(cert, STRINGS[2]))
    {
      throw new CertificateValidationException(
          STRINGS[11],
          CertificateValidationException.INVALID_USAGE,
          cert
        );
    }

    extensions.remove(STRINGS[33]);
    extensions.remove(STRINGS[57]);
    extensions.remove(STRINGS[7]);
    removeUnsupportedExtensions(extensions);
  }

  /**
   * Checks the digital signature key usage and the extended key
   * usage of the certificate. Unless the variant is exempt, a further
   * extension is checked as well.
   *
   * @param cert        the X.509 certificate to subject to the check
   * @param extensions  the critical extensions
   *
   * @throws CertificateException if the Certificate violated
   *                              the extension rules
   */
  private void checkServerCertificate(
      X509Certificate cert,
      Set<String> extensions
    ) throws CertificateException
  {
    if(!hasKeyUsageBit(cert, 0))
    {
      throw new CertificateValidationException(
          STRINGS[9],
          CertificateValidationException.INVALID_USAGE,
          cert
        );
    }

    if(!hasExtendedKeyUsage(cert, extensions, STRINGS[1]))
    {
      throw new CertificateValidationException(
        STRINGS[40],
        CertificateValidationException.INVALID_USAGE,
        cert
      );
    }

    if(!variant.equals(STRINGS[6]))
    {
      if(!(CertificateExtensionUtil.check(cert, STRINGS[24])))
      {
        throw new CertificateValidationException(
          STRINGS[16],
          CertificateValidationException.INVALID_USAGE,
          cert
        );
      }
      extensions.remove(STRINGS[29]);
    }

    extensions.remove(STRINGS[33]);
    extensions.remove(STRINGS[57]);
    removeUnsupportedExtensions(extensions);
  }

  /**
   * Checks the digital signature key usage of the certificate and
   * that it has an extended key usage extension with the required
   * usage.
   *
   * @param cert        the X.509 certificate to subject to the check
   * @param extensions  the critical extensions
   *
   * @throws CertificateException if the Certificate violated
   *                               the extension rules
   */
  private void checkClientCertificate(
      X509Certificate cert,
      Set<String> extensions)
    throws CertificateException
  {
    if(!hasKeyUsageBit(cert, 0))
    {
      throw new CertificateValidationException(
          STRINGS[37],
          CertificateValidationException.INVALID_USAGE,
          cert
        );
    }
    if(cert.getExtendedKeyUsage() == null)
    {
      throw new CertificateValidationException(
          STRINGS[48],
          CertificateValidationException.INVALID_USAGE,
          cert
        );
    }
    if(!hasExtendedKeyUsage(cert, extensions, STRINGS[43]))
    {
      throw new CertificateValidationException(
          STRINGS[42],
          CertificateValidationException.INVALID_USAGE,
          cert
        );
    }
    extensions.remove(STRINGS[28]);
    extensions.remove(STRINGS[60]);
    removeUnsupportedExtensions(extensions);
  }

  /**
   * Single point through which exceptions thrown during certificate
   * processing are rethrown. Returns the exception unchanged.
   *
   * @param  e the exception to rethrow
   *
   * @return the same exception
   */
  private static CertificateException wrapException (CertificateException e)
  {
    return e;
  }

  //----------------------------------------------------------
  // Constants
  //

  private static final String TABLE_ENTRY_57;
  private static final String TABLE_ENTRY_14;
  private static final String TABLE_ENTRY_13;
  private static final String TABLE_ENTRY_54;
  private static final String TABLE_ENTRY_0;
  private static final String TABLE_ENTRY_15;
  private static final String TABLE_ENTRY_51;
  private static final String TABLE_ENTRY_5;
  private static final String TABLE_ENTRY_49;
  private static final String TABLE_ENTRY_21;
  private static final String TABLE_ENTRY_52;
  private static final String TABLE_ENTRY_20;

  private static final int DIGITAL_SIGNATURE_INDEX = 0;
  private static final int KEY_ENCIPHERMENT_INDEX = 2;
  private static final int KEY_AGREEMENT_INDEX = 4;

  private static final Collection<String> signatureAlgorithms;
  private static final Collection<String> keyEnciphermentAlgorithms;
  private static final Collection<String> keyAgreementAlgorithms;

  private static final String[] STRINGS;

  // Decodes the masked string table used by the checks.
  static
  {
    String[] table = new String[61];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    int chunkLength = '\u0011';
    int position = -1;
    int salt = 6;
    boolean secondBlock = false;
    while (true)
    {
      position++;
      char[] chars = data.substring(position, position + chunkLength).toCharArray();
      // The first character is always unmasked, even for shorter entries
      int index = 0;
      do
      {
        int mask;
        switch (index % 7)
        {
          case 0:
            mask = 113;
            break;
          case 1:
            mask = 36;
            break;
          case 2:
            mask = 6;
            break;
          case 3:
            mask = 1;
            break;
          case 4:
            mask = 59;
            break;
          case 5:
            mask = 18;
            break;
          default:
            mask = 109;
            break;
        }
        chars[index] = (char) (chars[index] ^ (salt ^ mask));
        index++;
      }
      while (index < chars.length);
      table[count++] = new String(chars).intern();
      position += chunkLength;
      if (position < dataLength)
      {
        chunkLength = data.charAt(position);
        continue;
      }
      if (secondBlock)
      {
        break;
      }
      data = "";
      dataLength = "".length();
      chunkLength = '\u0012';
      position = -1;
      salt = 12;
      secondBlock = true;
    }
    STRINGS = table;
    TABLE_ENTRY_15 = STRINGS[15];
    TABLE_ENTRY_5 = STRINGS[5];
    TABLE_ENTRY_0 = STRINGS[0];
    TABLE_ENTRY_21 = STRINGS[21];
    TABLE_ENTRY_51 = STRINGS[51];
    TABLE_ENTRY_20 = STRINGS[20];
    TABLE_ENTRY_57 = STRINGS[57];
    TABLE_ENTRY_54 = STRINGS[54];
    TABLE_ENTRY_49 = STRINGS[49];
    TABLE_ENTRY_14 = STRINGS[14];
    TABLE_ENTRY_13 = STRINGS[13];
    TABLE_ENTRY_52 = STRINGS[52];

    signatureAlgorithms =
        Arrays.asList(
            STRINGS[4],
            STRINGS[38],
            STRINGS[25],
            STRINGS[17],
            STRINGS[23],
            STRINGS[30]
          );
    keyEnciphermentAlgorithms =
        Arrays.asList(
            STRINGS[31]
          );
    keyAgreementAlgorithms =
        Arrays.asList(
            STRINGS[36],
            STRINGS[3],
            STRINGS[58],
            STRINGS[41]
          );
  }


  //----------------------------------------------------------
  // Member variables
  //

  private final String variant;
  private final String protocol;

}
