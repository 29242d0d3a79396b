package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.Platform;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends EncryptionType
{
    public static final int KD_AS_REQ_PA_ENC_TS = 1;
    public static final int KD_KDC_REP_TICKET = 2;
    public static final int KD_AS_REP_ENCPART = 3;
    public static final int KD_TGS_REQ_AD_SESSKEY = 4;
    public static final int KD_TGS_REQ_AD_SUBKEY = 5;
    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
    public static final int KD_TGS_REQ_AUTH = 7;
    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
    public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
    public static final int KD_AP_REQ_AUTH_CKSUM = 10;
    public static final int KD_AP_REQ_AUTH = 11;
    public static final int KD_AP_REP_ENCPART = 12;
    public static final int KD_KRB_PRIV_ENCPART = 13;
    public static final int KD_KRB_CRED_ENCPART = 14;
    public static final int KD_KRB_SAFE_CKSUM = 15;
    public static final int KD_APP_DATA_ENCRYPT = 16;
    public static final int KD_APP_DATA_CKSUM = 17;
    public static final int KD_KRB_ERROR_CKSUM = 18;
    public static final int KD_AD_KDCISSUED_CKSUM = 19;
    public static final int KD_AD_MTE = 20;
    public static final int KD_AD_ITE = 21;
    public static final int KD_GSS_DES_WRAP = 22;
    public static final int KD_GSS_DES_MIC = 23;
    public static final int KD_GSS_DES_SEQ = 24;
    public static final byte KD_CHECKSUM = -103;
    public static final byte KD_ENCRYPTION = -86;
    public static final byte KD_INTEGRITY = 85;
    public static final int KEY_SIZE = 24;
    public static final int NFOLD_SIZE = 21;
    public static final int BLOCK_SIZE = 8;
    public static final int SHA1_DIGEST_SIZE = 20;
    private static final byte[] KERBEROS;
    private static final byte[] ZERO_IV;
    private byte[] decrypted;
    private static String DES3;
    private static final String[] strings;
    
    public Des3EType() {
        this.decrypted = null;
    }
    
    @Override
    public int eType() {
        return 16;
    }
    
    @Override
    public final byte[] decryptedData(final byte[] data) {
        return this.decrypted;
    }
    
    @Override
    public int confounderSize() {
        return 8;
    }
    
    @Override
    public int minimumPadSize() {
        return 0;
    }
    
    @Override
    public int blockSize() {
        return 8;
    }
    
    @Override
    public byte[] calculateChecksum(final byte[] data, final int usage) throws KrbCryptoException {
        return null;
    }
    
    @Override
    public int checksumSize() {
        return -1;
    }
    
    @Override
    public int checksumType() {
        return -1;
    }
    
    @Override
    public int keyType() {
        return 16;
    }
    
    @Override
    public int keySize() {
        return 24;
    }
    
    @Override
    public final byte[] encrypt(final byte[] data, final byte[] key, final byte[] ivec) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(Des3EType.strings[34]);
        return null;
    }
    
    @Override
    public final void decrypt(final byte[] cipher, final byte[] key, final byte[] ivec) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(Des3EType.strings[0]);
    }
    
    @Override
    public final byte[] encrypt(final byte[] data, final byte[] key) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(Des3EType.strings[1]);
        return null;
    }
    
    @Override
    public final void decrypt(final byte[] cipher, final byte[] key) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(Des3EType.strings[2]);
    }
    
    @Override
    public final void decrypt(final byte[] cipher, final byte[] key, final int usage) throws KrbApErrException, KrbCryptoException {
        this.decrypt(cipher, key, null, usage);
    }
    
    @Override
    public final void decrypt(final byte[] cipher, final byte[] key, final byte[] ivec, final int usage) throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(7)) {
            final Krb5Debug dbg = new Krb5Debug(String.valueOf(Des3EType.strings[24] + Thread.currentThread().getName() + Des3EType.strings[30]));
            dbg.out(7, String.valueOf(Des3EType.DES3) + Des3EType.strings[32] + usage);
        }
        this.checkInputs(cipher, key, ivec, usage);
        if (cipher.length < 20) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[23]);
        }
        final byte[] iv = (ivec != null) ? ivec : Des3EType.ZERO_IV;
        byte[] derivedKey = null;
        byte[] derivedCheckSumKey = null;
        try {
            try {
                final byte[] keyEncForDecrypt = new byte[5];
                intToBytesMSBF(usage, keyEncForDecrypt);
                keyEncForDecrypt[4] = -86;
                derivedKey = deriveKey(key, keyEncForDecrypt);
                final byte[] encrypted = new byte[cipher.length - 20];
                System.arraycopy(cipher, 0, encrypted, 0, encrypted.length);
                final byte[] plain = des3encrypt(encrypted, iv, derivedKey, 2);
                final byte[] checksum = new byte[20];
                System.arraycopy(cipher, encrypted.length, checksum, 0, checksum.length);
                final byte[] keyIntForCksumKD = new byte[5];
                intToBytesMSBF(usage, keyIntForCksumKD);
                keyIntForCksumKD[4] = 85;
                derivedCheckSumKey = deriveKey(key, keyIntForCksumKD);
                final byte[] computedChecksum = hmacSha1(plain, derivedCheckSumKey);
                if (!Arrays.equals(computedChecksum, checksum)) {
                    if (Krb5Debug.on(7)) {
                        final Krb5Debug dbg = new Krb5Debug(String.valueOf(Des3EType.strings[28] + Thread.currentThread().getName() + Des3EType.strings[33]));
                        dbg.out(7, String.valueOf(Des3EType.DES3) + Des3EType.strings[29]);
                        dbg.out(7, String.valueOf(Des3EType.DES3) + Des3EType.strings[25] + new HexDumpEncoder().encodeBuffer(checksum));
                    }
                    throw new KrbApErrException(31);
                }
                if (plain.length < 8) {
                    throw new KrbApErrException(31, Des3EType.strings[22], null);
                }
                final byte[] ret = new byte[plain.length - 8];
                System.arraycopy(plain, 8, ret, 0, ret.length);
                this.decrypted = ret;
                if (Krb5Debug.on(7)) {
                    final Krb5Debug dbg = new Krb5Debug(String.valueOf(Des3EType.strings[26] + Thread.currentThread().getName() + Des3EType.strings[27]));
                    dbg.out(7, String.valueOf(Des3EType.DES3) + Des3EType.strings[31]);
                    dbg.out(7, this.decrypted);
                }
            }
            finally {
                if (derivedKey != null) {
                    Arrays.fill(derivedKey, (byte)0);
                }
                if (derivedCheckSumKey != null) {
                    Arrays.fill(derivedCheckSumKey, (byte)0);
                }
            }
        }
        catch (KrbCryptoException | KrbApErrException kce) {
            throw kce;
        }
        catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }
    
    @Override
    public final byte[] encrypt(final byte[] plain, final byte[] key, final int usage) throws KrbCryptoException {
        return this.encrypt(plain, key, null, usage);
    }
    
    @Override
    public final byte[] encrypt(final byte[] plain, final byte[] key, final byte[] ivec, final int usage) throws KrbCryptoException {
        if (Krb5Debug.on(7)) {
            final Krb5Debug dbg = new Krb5Debug(String.valueOf(Des3EType.strings[5] + Thread.currentThread().getName() + Des3EType.strings[4]));
            dbg.out(7, String.valueOf(Des3EType.DES3) + Des3EType.strings[7] + usage);
        }
        this.checkInputs(plain, key, ivec, usage);
        final byte[] iv = (ivec != null) ? ivec : Des3EType.ZERO_IV;
        byte[] derivedKey = null;
        byte[] derivedCheckSumKey = null;
        try {
            try {
                final byte[] keyEncForEncrypt = new byte[5];
                intToBytesMSBF(usage, keyEncForEncrypt);
                keyEncForEncrypt[4] = -86;
                derivedKey = deriveKey(key, keyEncForEncrypt);
                final byte[] keyIntForCksumKD = new byte[5];
                intToBytesMSBF(usage, keyIntForCksumKD);
                keyIntForCksumKD[4] = 85;
                derivedCheckSumKey = deriveKey(key, keyIntForCksumKD);
                int paddingLength = 0;
                final int mod = plain.length % 8;
                if (mod != 0) {
                    paddingLength = 8 - mod;
                }
                final byte[] confounder = RandomBytes.generate(8);
                final byte[] tmpNonEncrypted = new byte[confounder.length + plain.length + paddingLength];
                System.arraycopy(confounder, 0, tmpNonEncrypted, 0, confounder.length);
                System.arraycopy(plain, 0, tmpNonEncrypted, confounder.length, plain.length);
                if (paddingLength != 0) {
                    Arrays.fill(tmpNonEncrypted, confounder.length + plain.length, tmpNonEncrypted.length, (byte)0);
                }
                final byte[] cipher = des3encrypt(tmpNonEncrypted, iv, derivedKey, 1);
                final byte[] hmac = hmacSha1(tmpNonEncrypted, derivedCheckSumKey);
                final byte[] result = new byte[cipher.length + hmac.length];
                System.arraycopy(cipher, 0, result, 0, cipher.length);
                System.arraycopy(hmac, 0, result, cipher.length, hmac.length);
                if (Krb5Debug.on(7)) {
                    final Krb5Debug dbg = new Krb5Debug(String.valueOf(Des3EType.strings[6] + Thread.currentThread().getName() + Des3EType.strings[3]));
                    dbg.out(7, String.valueOf(Des3EType.DES3) + Des3EType.strings[8]);
                    dbg.out(7, result);
                }
                return result;
            }
            finally {
                if (derivedKey != null) {
                    Arrays.fill(derivedKey, (byte)0);
                }
                if (derivedCheckSumKey != null) {
                    Arrays.fill(derivedCheckSumKey, (byte)0);
                }
            }
        }
        catch (KrbCryptoException kce) {
            throw kce;
        }
        catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }
    
    private void checkInputs(final byte[] data, final byte[] key, final byte[] iv, final int usage) {
        if (data == null) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[45]);
        }
        if (key == null) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[46]);
        }
        if (key.length != 24) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[44], new Integer[] { new Integer(24), new Integer(key.length) });
        }
        if (iv != null && iv.length != 8) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[47], new Integer[] { new Integer(8), new Integer(iv.length) });
        }
    }
    
    public static final byte[] des3encrypt(final byte[] data, byte[] iv, final byte[] key, final int mode) throws KrbCryptoException {
        try {
            final Cipher cipher = Cipher.getInstance(Des3EType.strings[19]);
            final SecretKeySpec des3Key = new SecretKeySpec(key, Des3EType.strings[20]);
            if (iv == null) {
                iv = Des3EType.ZERO_IV;
            }
            cipher.init(mode, des3Key, new IvParameterSpec(iv), new SecureRandom());
            final byte[] output = cipher.doFinal(data);
            if (Krb5Debug.on(7)) {
                final Krb5Debug dbg = new Krb5Debug(String.valueOf(Des3EType.strings[21] + Thread.currentThread().getName() + Des3EType.strings[18]));
                dbg.out(7, String.valueOf(Des3EType.DES3) + Des3EType.strings[17]);
                dbg.out(7, output);
            }
            return output;
        }
        catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }
    
    static final byte[] hmacSha1(final byte[] data, final byte[] key) throws KrbCryptoException {
        byte[] result = null;
        try {
            final Mac mac = Mac.getInstance(Des3EType.strings[9]);
            mac.init(new SecretKeySpec(key, Des3EType.strings[10]));
            mac.update(data);
            result = mac.doFinal();
        }
        catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        try {
            if (result.length != 20) {
                throw new KrbCryptoException(Des3EType.strings[12], new Integer[] { new Integer(result.length), new Integer(20) });
            }
        }
        catch (Exception e) {
            throw e;
        }
        if (Krb5Debug.on(7)) {
            final Krb5Debug dbg = new Krb5Debug(String.valueOf(Des3EType.strings[14] + Thread.currentThread().getName() + Des3EType.strings[13]));
            dbg.out(7, String.valueOf(Des3EType.DES3) + Des3EType.strings[11]);
            dbg.out(7, result);
        }
        return result;
    }
    
    static final void intToBytesMSBF(final int value, final byte[] dst) {
        dst[0] = (byte)(value >>> 24);
        dst[1] = (byte)(value >>> 16);
        dst[2] = (byte)(value >>> 8);
        dst[3] = (byte)value;
    }
    
    private static final byte[] intToBytesMSBF(final int value) {
        final byte[] dst = new byte[4];
        dst[0] = (byte)(value >>> 24);
        dst[1] = (byte)(value >>> 16);
        dst[2] = (byte)(value >>> 8);
        dst[3] = (byte)value;
        return dst;
    }
    
    public static final byte[] stringToKey(final String password) throws KrbCryptoException {
        if (password == null) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[48]);
        }
        final NFold nfold = new NFold(password);
        final byte[] folded = nfold.fold(21);
        final byte[] first = makeKey(folded);
        return deriveKey(first, Des3EType.KERBEROS);
    }
    
    public static final byte[] stringToKey(final String password, final String salt) throws KrbCryptoException {
        try {
            if (salt != null) {
                return stringToKey(password + salt);
            }
        }
        catch (KrbCryptoException e) {
            throw e;
        }
        return stringToKey(password);
    }
    
    public static final byte[] deriveKey(final byte[] seedkey, final String constantstr) throws KrbCryptoException {
        try {
            if (constantstr == null) {
                I18NException.throwIllegalArgumentException(Des3EType.strings[36]);
            }
        }
        catch (Exception e) {
            throw e;
        }
        byte[] constantbytes = null;
        try {
            if (Platform.useAlternateCharset()) {
                constantbytes = constantstr.getBytes(Des3EType.strings[37]);
            }
            else {
                constantbytes = constantstr.getBytes(Des3EType.strings[35]);
            }
        }
        catch (Exception ex) {
            constantbytes = constantstr.getBytes();
        }
        return deriveKey(seedkey, constantbytes);
    }
    
    public static final byte[] deriveKey(final byte[] seedkey, final int constant) throws KrbCryptoException {
        return deriveKey(seedkey, intToBytesMSBF(constant));
    }
    
    public static final byte[] deriveKey(final byte[] seedkey, final byte[] constant) throws KrbCryptoException {
        if (seedkey == null) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[40]);
        }
        if (constant == null) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[38]);
        }
        if (seedkey.length != 24) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[41], new Integer[] { new Integer(24), new Integer(seedkey.length) });
        }
        int bPosition = 0;
        byte[] block = null;
        final byte[] outBuf = new byte[21];
        byte[] inBuf;
        if (constant.length == 8) {
            inBuf = new byte[8];
            System.arraycopy(constant, 0, inBuf, 0, 8);
        }
        else {
            final NFold nfold = new NFold(constant);
            inBuf = nfold.fold(8);
        }
        for (int bytesLeft = 21; bytesLeft > 0; bytesLeft -= 8, bPosition += 8) {
            block = des3encrypt(inBuf, null, seedkey, 1);
            if (bytesLeft <= 8) {
                System.arraycopy(block, 0, outBuf, bPosition, bytesLeft);
                break;
            }
            System.arraycopy(block, 0, outBuf, bPosition, 8);
            System.arraycopy(block, 0, inBuf, 0, 8);
        }
        Arrays.fill(inBuf, (byte)0);
        Arrays.fill(block, (byte)0);
        final byte[] key = makeKey(outBuf);
        if (Krb5Debug.on(7)) {
            final Krb5Debug dbg = new Krb5Debug(String.valueOf(Des3EType.strings[43] + Thread.currentThread().getName() + Des3EType.strings[39]));
            dbg.out(7, String.valueOf(Des3EType.DES3) + Des3EType.strings[42]);
        }
        return key;
    }
    
    private static final byte[] makeKey(final byte[] keyBits) {
        if (keyBits == null) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[15]);
        }
        if (keyBits.length != 21) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[16], new Integer[] { new Integer(keyBits.length), new Integer(21) });
        }
        final byte[] orgKey = new byte[24];
        for (int j = 0; j < 3; ++j) {
            System.arraycopy(keyBits, j * 7, orgKey, j * 8, 7);
            orgKey[j * 8 + 7] = (byte)(((orgKey[j * 8 + 0] & 0xFF & 0x1) << 1 | (orgKey[j * 8 + 1] & 0xFF & 0x1) << 2 | (orgKey[j * 8 + 2] & 0xFF & 0x1) << 3 | (orgKey[j * 8 + 3] & 0xFF & 0x1) << 4 | (orgKey[j * 8 + 4] & 0xFF & 0x1) << 5 | (orgKey[j * 8 + 5] & 0xFF & 0x1) << 6 | (orgKey[j * 8 + 6] & 0xFF & 0x1) << 7) & 0xFF);
            DesKeyParity.setParity(orgKey, j * 8);
        }
        return orgKey;
    }
    
    static {
        // decode the string table
        final String[] array = new String[49];
        int n = 0;
        String string = "";
        int n2 = -1;
        while (true) {
            final char[] charArray = string.toCharArray();
            for (int length = charArray.length, i = 0; i < length; ++i) {
                final char c = charArray[i];
                char c2 = '\0';
                switch (i % 5) {
                    case 0: {
                        c2 = '@';
                        break;
                    }
                    case 1: {
                        c2 = '?';
                        break;
                    }
                    case 2: {
                        c2 = '<';
                        break;
                    }
                    case 3: {
                        c2 = '\u0005';
                        break;
                    }
                    default: {
                        c2 = 'Y';
                        break;
                    }
                }
                charArray[i] = (char)(c ^ c2);
            }
            final String intern = new String(charArray).intern();
            array[n] = intern;
            if (n2 == 47) {
                break;
            }
            string = "";
            ++n;
            ++n2;
        }
        strings = array;
        KERBEROS = new byte[0];
        ZERO_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        final char[] charArray2 = "".toCharArray();
        for (int length2 = charArray2.length, j = 0; j < length2; ++j) {
            final char c3 = charArray2[j];
            char c4 = '\0';
            switch (j % 5) {
                case 0: {
                    c4 = '@';
                    break;
                }
                case 1: {
                    c4 = '?';
                    break;
                }
                case 2: {
                    c4 = '<';
                    break;
                }
                case 3: {
                    c4 = '\u0005';
                    break;
                }
                default: {
                    c4 = 'Y';
                    break;
                }
            }
            charArray2[j] = (char)(c3 ^ c4);
        }
        Des3EType.DES3 = new String(charArray2).intern();
    }
}
