/*
 * Wraps one AES Cipher that is fixed at construction to either encrypt or decrypt with a raw key
 * supplied by the caller. The static generators produce raw key bytes of the kind the constructor
 * takes. transform and transformInPlace each push their whole input through a single doFinal call.
 * main shows the round trip: one instance encrypts, and a second instance built from the same key
 * bytes decrypts.
 */
package unlimited.fc.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/*
 Sample usage is given in the main of this class
 */

public class AesCipher
{
	/**
	 * Set up once in the constructor and reused; doFinal returns it to its initialised state, so
	 * one instance can process many messages.
	 */
	Cipher cipher = null;

	public static final int ENCRYPT_MODE = 0;
	public static final int DECRYPT_MODE = 1;
	
	/**
	 * Any mode value other than ENCRYPT_MODE selects decryption. A key length that AES rejects
	 * makes init throw, and that is rethrown as IllegalArgumentException.
	 */
	public AesCipher( byte[] keyBuff , int mode) throws NoSuchAlgorithmException 
	{
	    SecretKeySpec skeySpec = new SecretKeySpec(keyBuff, "AES");
	    
	    try
		{
			cipher = Cipher.getInstance("AES");
		}
		catch (NoSuchPaddingException e)
		{
			e.printStackTrace();
		}
		
		try
		{
			if(mode == ENCRYPT_MODE)
			{
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			}
			else
			{
				cipher.init(Cipher.DECRYPT_MODE, skeySpec); 
			}
		}
		catch (InvalidKeyException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
	
	public int getBlockSize()
	{
		return cipher.getBlockSize();
	}
	
	 public static byte[] generateKey() 
	 {
		 return generateKeyWithSize(128);
	 }
	
	 public static byte[] generateKeyWithSize(int _keySize)
	 {
		    KeyGenerator kgen = null;
			try
			{
				kgen = KeyGenerator.getInstance("AES");
			}
			catch (NoSuchAlgorithmException e) {}
	        kgen.init(_keySize);
	        SecretKey sKey = kgen.generateKey();
	        return sKey.getEncoded();
	 }
	
	public byte[] transform(byte[] inputBuff)
	{
		byte[] outBuff = null;
		try
		{
			// With "AES" alone, the provider's default mode and padding apply; the usual default
			// pads, so 20 input bytes encrypt to 32.
			outBuff = cipher.doFinal(inputBuff);
		}
		catch (BadPaddingException e)
		{
			e.printStackTrace();
		}
		catch (IllegalBlockSizeException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		return outBuff;
	}
	
	public int transformInPlace(byte[] buffer, int offset, int len) 
	{
		try
		{
			// Output overwrites the input starting at the same offset, and the number of bytes
			// written is returned. Padding can make encrypted output longer than len, and too
			// little room past the offset gives -1.
			return cipher.doFinal(buffer, offset, len, buffer, offset);
		}
		catch (BadPaddingException e)
		{
			e.printStackTrace();
		}
		catch (IllegalBlockSizeException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch(ShortBufferException e)
		{
			return -1;
		}
		return -1;
	}
	
	
	public static void main(String[] args) throws Exception
	{
		String data = "This is a test of the AES object sdfg sdfg sdfgsdfgsdfgfffgsdgfsdfgsfetyeumimtmiutim";
		     byte[] raw = null;   
			KeyGenerator kgen = null;
			try
			{
				kgen = KeyGenerator.getInstance("AES");
			}
			catch (NoSuchAlgorithmException e) {}
	        if(kgen != null) kgen.init(128);
	        SecretKey sKey = kgen.generateKey();
	        raw = sKey.getEncoded();
			
        System.out.println("Original data: " + data);
        System.out.println("Original bytes: " + data.getBytes().length);
        
        AesCipher aesc = new AesCipher( raw, AesCipher.ENCRYPT_MODE);
        byte[] result = aesc.transform(data.getBytes());
        
        System.out.println("Munged data: " + new String(result));
        System.out.println("Munged bytes: " + result.length);
        
        AesCipher aesc2 = new AesCipher(raw, AesCipher.DECRYPT_MODE);
        byte[] decrypted = aesc2.transform(result);
        
        
        System.out.println("Decrypted data: " + new String(decrypted));
        System.out.println("Decrypted bytes: " + decrypted.length);
	}
}
