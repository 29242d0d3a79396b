package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmDecomposer;
import com.ibm.security.util.DisabledAlgorithmConstraints;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;

final class JsseAlgorithmConstraints implements AlgorithmConstraints {
    private AlgorithmConstraints socketConstraints = null;
    private AlgorithmConstraints listConstraints = null;
    private boolean legacyEnabled = true;
    // XOR-encoded strings, decoded at class initialization
    private final static String[] encodedStrings = { decode(""), decode("") };
    private final static AlgorithmConstraints disabledConstraints = new DisabledAlgorithmConstraints(encodedStrings[0], new CipherSuiteDecomposer());
    private final static AlgorithmConstraints legacyDisabledConstraints = new DisabledAlgorithmConstraints(encodedStrings[1], new CipherSuiteDecomposer(true));
    private final static AlgorithmConstraints defaultDisabledConstraints = new DefaultDisabledConstraints(null, new CipherSuiteDecomposer(true));
    final static AlgorithmConstraints standardConstraints = new JsseAlgorithmConstraints(null);
    final static AlgorithmConstraints lenientConstraints = new JsseAlgorithmConstraints((SSLSocket)null, false);

    JsseAlgorithmConstraints(AlgorithmConstraints paramAlgorithmConstraints) {
        this.socketConstraints = paramAlgorithmConstraints;
    }

    JsseAlgorithmConstraints(SSLSocket paramSSLSocket, boolean paramBoolean) {
        if (paramSSLSocket != null) {
            this.socketConstraints = paramSSLSocket.getSSLParameters().getAlgorithmConstraints();
        }
        if (!paramBoolean) {
            this.legacyEnabled = false;
        }
    }

    JsseAlgorithmConstraints(SSLEngine paramSSLEngine, boolean paramBoolean) {
        if (paramSSLEngine != null) {
            this.socketConstraints = paramSSLEngine.getSSLParameters().getAlgorithmConstraints();
        }
        if (!paramBoolean) {
            this.legacyEnabled = false;
        }
    }

    JsseAlgorithmConstraints(SSLSocket paramSSLSocket, String[] paramArrayOfString, boolean paramBoolean) {
        if (paramSSLSocket != null) {
            this.socketConstraints = paramSSLSocket.getSSLParameters().getAlgorithmConstraints();
            this.listConstraints = new AllowedListConstraints(paramArrayOfString);
        }
        if (!paramBoolean) {
            this.legacyEnabled = false;
        }
    }

    JsseAlgorithmConstraints(SSLEngine paramSSLEngine, String[] paramArrayOfString, boolean paramBoolean) {
        if (paramSSLEngine != null) {
            this.socketConstraints = paramSSLEngine.getSSLParameters().getAlgorithmConstraints();
            this.listConstraints = new AllowedListConstraints(paramArrayOfString);
        }
        if (!paramBoolean) {
            this.legacyEnabled = false;
        }
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> paramSet, String paramString, AlgorithmParameters paramAlgorithmParameters) {
        boolean bool = true;
        if (this.listConstraints != null) {
            bool = this.listConstraints.permits(paramSet, paramString, paramAlgorithmParameters);
        }
        if (bool && this.socketConstraints != null) {
            bool = this.socketConstraints.permits(paramSet, paramString, paramAlgorithmParameters);
        }
        if (bool) {
            bool = disabledConstraints.permits(paramSet, paramString, paramAlgorithmParameters);
        }
        if (bool && this.legacyEnabled) {
            bool = legacyDisabledConstraints.permits(paramSet, paramString, paramAlgorithmParameters);
        }
        if (bool) {
            bool = defaultDisabledConstraints.permits(paramSet, paramString, paramAlgorithmParameters);
        }
        return bool;
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> paramSet, Key paramKey) {
        boolean bool = true;
        if (this.listConstraints != null) {
            bool = this.listConstraints.permits(paramSet, paramKey);
        }
        if (bool && this.socketConstraints != null) {
            bool = this.socketConstraints.permits(paramSet, paramKey);
        }
        if (bool) {
            bool = disabledConstraints.permits(paramSet, paramKey);
        }
        if (bool && this.legacyEnabled) {
            bool = legacyDisabledConstraints.permits(paramSet, paramKey);
        }
        if (bool) {
            bool = defaultDisabledConstraints.permits(paramSet, paramKey);
        }
        return bool;
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> paramSet, String paramString, Key paramKey, AlgorithmParameters paramAlgorithmParameters) {
        boolean bool = true;
        if (this.listConstraints != null) {
            bool = this.listConstraints.permits(paramSet, paramString, paramKey, paramAlgorithmParameters);
        }
        if (bool && this.socketConstraints != null) {
            bool = this.socketConstraints.permits(paramSet, paramString, paramKey, paramAlgorithmParameters);
        }
        if (bool) {
            bool = disabledConstraints.permits(paramSet, paramString, paramKey, paramAlgorithmParameters);
        }
        if (bool && this.legacyEnabled) {
            bool = legacyDisabledConstraints.permits(paramSet, paramString, paramKey, paramAlgorithmParameters);
        }
        if (bool) {
            bool = defaultDisabledConstraints.permits(paramSet, paramString, paramKey, paramAlgorithmParameters);
        }
        return bool;
    }

    private static class DefaultDisabledConstraints extends DisabledAlgorithmConstraints {
        private DefaultDisabledConstraints(String[] paramArrayOfString, AlgorithmDecomposer paramAlgorithmDecomposer) {
            super(activeDisabledList, paramAlgorithmDecomposer);
        }

        @Override
        public final boolean permits(Set<CryptoPrimitive> paramSet, String paramString, AlgorithmParameters paramAlgorithmParameters) {
            if (paramSet == null || paramSet.isEmpty()) {
                throw new IllegalArgumentException(encodedStrings[0]);
            }
            return checkAlgorithm(activeDisabledList, paramString, this.decomposer);
        }

        @Override
        public final boolean permits(Set<CryptoPrimitive> paramSet, Key paramKey) {
            return checkConstraints(paramSet, "", paramKey, null);
        }

        @Override
        public final boolean permits(Set<CryptoPrimitive> paramSet, String paramString, Key paramKey, AlgorithmParameters paramAlgorithmParameters) {
            if (paramString == null || paramString.length() == 0) {
                throw new IllegalArgumentException(encodedStrings[1]);
            }
            return checkConstraints(paramSet, paramString, paramKey, paramAlgorithmParameters);
        }

        // XOR-decodes a string; single-character strings get an extra XOR first
        private static String decode(String encoded) {
            char[] chars = encoded.toCharArray();
            if (chars.length == 1) {
                chars[0] ^= 0x6b;
            }
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 34;
                        break;
                    case 1:
                        key = 34;
                        break;
                    case 2:
                        key = 10;
                        break;
                    case 3:
                        key = 2;
                        break;
                    default:
                        key = 107;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }

        private static final String[] primaryDisabledList = new String[] { decode(""), decode(""), decode(""), decode(""), decode("") };

        private static final String[] secondaryDisabledList = new String[] { decode("") };

        private static final String[] tertiaryDisabledList = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

        private static final String[] quaternaryDisabledList = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

        private static String[] activeDisabledList;
        static {
            if (CryptoPolicy.getPolicyLevel() == 1) {
                activeDisabledList = primaryDisabledList;
            } else if (CryptoPolicy.getPolicyLevel() == 2) {
                activeDisabledList = secondaryDisabledList;
            } else if (CryptoPolicy.getSuiteBMode() == 1) {
                activeDisabledList = tertiaryDisabledList;
            } else if (CryptoPolicy.getSuiteBMode() == 2) {
                activeDisabledList = quaternaryDisabledList;
            } else {
                activeDisabledList = new String[0];
            }
        }

        private final static String[] encodedStrings = { decode(""), decode("") };
    }

    private static class AllowedListConstraints implements AlgorithmConstraints {
        private String[] allowedAlgorithms;

        private final static String[] encodedStrings = { decode(""), decode(""), decode("") };

        AllowedListConstraints(String[] paramArrayOfString) {
            if (paramArrayOfString != null) {
                this.allowedAlgorithms = ((String[])paramArrayOfString.clone());
            } else {
                this.allowedAlgorithms = null;
            }
        }

        private static String decode(String encoded) {
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 117;
                        break;
                    case 1:
                        key = 54;
                        break;
                    case 2:
                        key = 88;
                        break;
                    case 3:
                        key = 125;
                        break;
                    default:
                        key = 9;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }

        @Override
        public boolean permits(Set<CryptoPrimitive> paramSet, String paramString, AlgorithmParameters paramAlgorithmParameters) {
            if (paramString == null || paramString.length() == 0) {
                throw new IllegalArgumentException(encodedStrings[0]);
            }
            if (paramSet == null || paramSet.isEmpty()) {
                throw new IllegalArgumentException(encodedStrings[1]);
            }
            if (this.allowedAlgorithms == null || this.allowedAlgorithms.length == 0) {
                return false;
            }
            int i = paramString.indexOf(encodedStrings[2]);
            if (i > 0) {
                paramString = paramString.substring(0, i);
            }
            for (String str : this.allowedAlgorithms) {
                if (paramString.equalsIgnoreCase(str)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public final boolean permits(Set<CryptoPrimitive> paramSet, Key paramKey) {
            return true;
        }

        @Override
        public final boolean permits(Set<CryptoPrimitive> paramSet, String paramString, Key paramKey, AlgorithmParameters paramAlgorithmParameters) {
            if (paramString == null || paramString.length() == 0) {
                throw new IllegalArgumentException(encodedStrings[0]);
            }
            return permits(paramSet, paramString, paramAlgorithmParameters);
        }
    }
}
