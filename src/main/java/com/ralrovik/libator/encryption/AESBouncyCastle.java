package com.ralrovik.libator.encryption;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Wraps the functionality of BouncyCastle's AES in a simpler interface.
 */
public class AESBouncyCastle {

    /**
     * This bare engine backs both encrypt and decrypt, padded or not, so each 16-byte block is
     * processed on its own with no IV. The CBC engine below is used only by the methods that take
     * an initial array.
     */
    private final BlockCipher AESCipher = new AESEngine();
    private final CBCBlockCipher AESWithCBCBlockCipher = new CBCBlockCipher(new AESEngine());
    private KeyParameter key;
    /**
     * PKCS7 is the default until setPadding replaces it.
     */
    private PaddedBufferedBlockCipher pbbc = new PaddedBufferedBlockCipher(AESCipher, new PKCS7Padding());

    /**
     * Sets the padding scheme to be used internally for message encryption.
     * By default the {@link org.bouncycastle.crypto.paddings.PKCS7Padding PKCS7} padding scheme is used.
     * Other implementations can be plugged in by implementing the
     * {@link org.bouncycastle.crypto.paddings.BlockCipherPadding BlockCipherPadding} interface.
     * In the case <code>padding</code> is null, no padding is used for message processing (i.e., the input to
     * {@link AESBouncyCastle#encrypt(byte[])} and {@link AESBouncyCastle#decrypt(byte[])}
     * should be data blocks of size equal to a multiple of the AES block length, 16 bytes),
     * and no padding scheme is applied.
     *
     * @param padding a padding scheme to be used for message processing in
     * {@link AESBouncyCastle#encrypt(byte[])} and {@link AESBouncyCastle#decrypt(byte[])}
     */
    public void setPadding(BlockCipherPadding padding) {
        // null switches encrypt and decrypt to raw per-block processing, which needs whole 16-byte
        // blocks.
        if (padding == null)
            pbbc = null;
        else
            pbbc = new PaddedBufferedBlockCipher(AESCipher, padding);
    }

    /**
     * sets the AES key the cipher will use
     *
     * @param key the key to use for the cipher
     */
    public void setKey(byte[] key) {
        // AES accepts 16, 24 or 32 byte keys. BouncyCastle rejects other lengths when the cipher
        // is initialised, not here.
        this.key = new KeyParameter(key);
    }



    /**
     *
     * @param message the message to be encrypted
     * @return the encrypted message
     * @throws DataLengthException
     * @throws InvalidCipherTextException
     */
    public byte[] encrypt(byte[] message) throws DataLengthException, InvalidCipherTextException {
        return processing(message, true);
    }

    /**
     *
     * @param message the message to be decrypted
     * @return the decrypted message
     * @throws DataLengthException
     * @throws InvalidCipherTextException
     */
    public byte[] decrypt(byte[] message) throws DataLengthException, InvalidCipherTextException {
        return processing(message, false);
    }

    /**
     * The actual process step of the cipher
     */
    private byte[] processing(byte[] message, boolean encrypt) throws DataLengthException, InvalidCipherTextException{
        int size;
        byte[] result;

        // dealing with padded case
        if (pbbc != null){
            pbbc.init(encrypt, key);

            // When encrypting, PKCS7 always adds 1 to 16 bytes: 20 bytes give 32, and 16 bytes
            // give 32. When decrypting, the buffer has the ciphertext length.
            size = pbbc.getOutputSize(message.length);
            result = new byte[size];
            size = pbbc.processBytes(message, 0, message.length, result, 0);
            // size now holds only the bytes written by doFinal, not the total.
            size = pbbc.doFinal(result, size);

            if (!(encrypt)){
                // When decrypting, doFinal writes the last block minus its padding. For 20
                // plaintext bytes in a 32-byte ciphertext it returns 4, so 32 - (16 - 4) = 20
                // bytes are kept.
                if (size != pbbc.getBlockSize()){
                    // strip the padding bytes from the end of the result
                    size = result.length - (pbbc.getBlockSize() - size);
                    byte[] cleanedResult = new byte[size];
                    System.arraycopy(result, 0, cleanedResult, 0, size);
                    return cleanedResult;
                } // else keep result untouched
            }
        }
        else{//non-padded case
            // Blocks are processed one by one from offset 0. The javadoc on setPadding asks for a
            // length that is a multiple of 16.
            AESCipher.init(encrypt, key);

            result = new byte[message.length];

            // feed the input bytes of 1 block-size at a time
            for (int i = 0; i < message.length; i += AESCipher.getBlockSize())
                AESCipher.processBlock(message, i, result, i);
        }
        return result;
    }


    /**
     * Decrypt AES-CBC encrypted data with an initial array.
     * 
     * @param data the data to decrypt.
     * @param init the initial array to decrypt.
     * @return decrypted result
     */
    public byte[] decryptWithInitialArray(byte[] data, byte[] init){
        byte[] result = new byte[data.length];
        // The result has the same length as data, with no padding, and data is expected in whole
        // 16-byte blocks. CBC in BouncyCastle expects an init array of exactly the 16-byte block
        // size.
        ParametersWithIV parametersWithIV = new ParametersWithIV(key, init);

        // Initialising with the IV on every call restarts the chain, so each call depends only on
        // key, init and data.
        AESWithCBCBlockCipher.init(false, parametersWithIV);

        // feed the input bytes of 1 block-size at a time
        for (int i=0; i < data.length; i+= AESWithCBCBlockCipher.getBlockSize())
            AESWithCBCBlockCipher.processBlock(data, i, result, i);

        return result;
    }
    
    /**
     * Encrypt data with AES-CBC using an initial array.
     * 
     * @param data the data to encrypt.
     * @param init the initial array to encrypt with.
     * @return encrypted result
     */
    public byte[] encryptWithInitialArray(byte[] data, byte[] init)
    {
        byte[] result = new byte[data.length];
        ParametersWithIV parametersWithIV = new ParametersWithIV(key, init);

        AESWithCBCBlockCipher.init(true, parametersWithIV);

        // feed the input bytes of 1 block-size at a time
        for (int i=0; i < data.length; i+= AESWithCBCBlockCipher.getBlockSize())
            AESWithCBCBlockCipher.processBlock(data, i, result, i);

        return result;
    }

}
